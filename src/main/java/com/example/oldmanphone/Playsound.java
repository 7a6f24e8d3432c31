/*
 * Plays a sequence of raw sound resources one after another, with a 400 ms pause between them,
 * through one static MediaPlayer shared by all calls. playnumber maps each character of a string
 * to a resource and starts the chain. Play creates a player for the current index, and that
 * player's completion listener advances playindex and schedules the next Play. Starting a new
 * sequence releases the current player, and the identity check in the delayed task ends the older
 * chain.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

public class Playsound {

    private static MediaPlayer mPlayer;
    private static int playindex;

    //-----依序播放音效，每個間隔400ms-------------
    public static void Play(final Context context, final int[] soundids, int index) {
        // Stored statically because the completion listener advances the same counter.
        playindex=index;
        // Stops and releases any player still running, so at most one sound plays at a time.
        if (mPlayer != null) {
            try {
                if(mPlayer.isPlaying())
                    mPlayer.stop();
            } catch (IllegalStateException e) { }
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = MediaPlayer.create(context, soundids[playindex]);
        mPlayer.setLooping(false);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                playindex++;
                if (playindex < soundids.length)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A sequence started meanwhile has replaced this player; this one ends here.
                            if (mp == mPlayer)
                                Play(context, soundids,playindex);
                        }
                    }, 400);
            }
        });
        try {
            mPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }
    //------設定音檔ID-----
    public static void playnumber(Context context,String sound){
        // For example, "3.5" becomes sound3, dian and sound5. Any character other than a digit or
        // "." makes Integer.valueOf throw NumberFormatException. The string needs at least one
        // character, because Play reads soundids[0].
        int[] soundindexs =new int [sound.length()];
        for(int ii=0;ii<sound.length();ii++){
            String str=sound.substring(ii,ii+1);
            if(str.equals("."))      //小數點的音效檔
                soundindexs[ii] =R.raw.dian;
            else
                soundindexs[ii] = getsoundid(Integer.valueOf(str));
        }
        Play(context,soundindexs,0);
    }

    //---取得0~10 音效檔案編號，其他數字為1-------
    public static int getsoundid(int index){
        int soundid;
        switch(index){
            case 0:
                soundid=R.raw.sound0;
                break;
            case 2:
                soundid=R.raw.sound2;
                break;
            case 3:
                soundid=R.raw.sound3;
                break;
            case 4:
                soundid=R.raw.sound4;
                break;
            case 5:
                soundid=R.raw.sound5;
                break;
            case 6:
                soundid=R.raw.sound6;
                break;
            case 7:
                soundid=R.raw.sound7;
                break;
            case 8:
                soundid=R.raw.sound8;
                break;
            case 9:
                soundid=R.raw.sound9;
                break;
            case 10:
                soundid=R.raw.sound10;
                break;
            default:
                soundid=R.raw.sound1;
        }
        return soundid;
    }
}
