/*
 * Shares one static TextToSpeech engine across all instances and speaks Chinese text with it from
 * API 21 on; earlier versions do nothing. ttsinit builds the engine and remembers the text to say.
 * onInit sets the Chinese locale, records availability in StaticValue and speaks that pending
 * text. ttsplay stops any current speech and queues new text after a short delay, or rebuilds the
 * engine when it is missing or its service connection is gone. StaticValue's flag blocks ttsplay
 * and ttsStop until onInit succeeds.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Locale;

//android5.0以上功能；
public class ttsClass implements TextToSpeech.OnInitListener{
    /**
     * Static, so the rate, pending text, engine and context are shared by every instance.
     */
    private static float SpeechRate=1.0f;

    private static String ttsstr="";
    public static TextToSpeech tts=null;
    private static Context myactivity=null;

    /**
     * A null context reuses the one stored by an earlier call, as ttsplay does when it rebuilds.
     * The flag is cleared before the version check, so playback stays off until onInit reports
     * success. Any earlier engine is shut down before its replacement is created.
     */
    public void ttsinit(Context _myactivity, String str, float _SpeechRate){
        if(_myactivity!=null)
            myactivity =_myactivity;

        //API小于21屏蔽
        StaticValue.setSuperTtsChina(false);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) return;

        ttsstr=str;SpeechRate=_SpeechRate;
        if(tts!=null) tts.shutdown();
        tts=new TextToSpeech(myactivity, ttsClass.this);
    }
    public boolean isSpeaking(){
        if(tts==null) return false;
        return tts.isSpeaking();
    }
    //API小于21不支持
    public void ttsplay(final String strin,float _SpeechRate){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) return;//API小于21屏蔽
        if(!StaticValue.getSuperTtsChina()) return;
        try {
            if (tts != null && ismServiceConnectionUsable()) {
                // Clearing the pending text keeps a later onInit from speaking it again.
                ttsstr = "";
                if (!TextUtils.isEmpty(strin)) {
                    tts.setPitch(1.0f);
                    // A rate of 0 falls back to normal speed, 1.0.
                    if (_SpeechRate == 0) _SpeechRate = 1.0f;
                    tts.setSpeechRate(_SpeechRate);

                    final boolean flag = ttsStop();

                    // Waits 500 ms when speech was just stopped, otherwise 1 ms, before adding the
                    // text to the queue.
                    int delay=1;
                    if (flag) delay = 500;//是否停止成功，需要延迟时间

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tts.speak(strin, TextToSpeech.QUEUE_ADD, null, null);
                            handler.removeCallbacks(this);
                        }
                    }, delay);
                }
            } else {
                // Reached when the engine is null or its connection is gone; the text is kept as
                // pending and spoken from onInit once the new engine is ready.
                ttsinit(null,strin, _SpeechRate);
            }
        }catch (Exception e){}
    }
    //API小于21不支持
    public boolean ttsStop() {
        if (tts == null) return false;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) return false;//API小于21屏蔽
        if(!StaticValue.getSuperTtsChina()) return false;
        if (tts.isSpeaking()) {
            tts.stop();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses reflection to find TextToSpeech's mServiceConnection field. Returns false only when
     * that field exists with the expected type and holds null; returns true when the field is not
     * found.
     */
    private boolean ismServiceConnectionUsable(){
        if (tts == null) return false;
        Field[] f = tts.getClass().getDeclaredFields();
        boolean t = true;
        for (int i = 0; i < f.length; i++) {
            f[i].setAccessible(true);
            if (TextUtils.equals("mServiceConnection", f[i].getName())
                    && TextUtils.equals("android.speech.tts.TextToSpeech$Connection",
                    f[i].getType().getName()))
                try {
                    if (f[i].get(tts) == null) t = false;
                } catch (Exception e) { }
        }
        return t;
    }
    @Override
    public void onInit(int i) {
        // A non-success status leaves the flag false, as ttsinit set it, so playback stays off.
        if (i == TextToSpeech.SUCCESS) {
            StaticValue.setSuperTtsChina(true);
            int result = tts.setLanguage(Locale.CHINA);
            // Missing or unsupported Chinese data shuts the engine down and nulls it; ttsplay then
            // returns early because the flag is false.
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                StaticValue.setSuperTtsChina(false);
                //不支持，禁用或不展示该功能
                tts.stop();
                tts.shutdown();
                tts=null;
            }else{
                if(!ttsstr.isEmpty())
                    ttsplay(ttsstr, SpeechRate);
            }
        }
    }
}
