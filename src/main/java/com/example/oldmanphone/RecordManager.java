/*
 * Records microphone audio to a fixed AMR file, plays recorded files or sequences of raw sound
 * resources, and reports the input level while recording. All state is static, so the app shares
 * one recorder and one MediaPlayer. startRecorder creates the recorder and starts a polling loop
 * in updateMicStatus. That loop resizes a TextView every SPACE ms and keeps the peak level in
 * maxdb, which stopRecorder returns after releasing the recorder. startPlay, stopPlay and
 * Playsound each release the current player before replacing it, so one sound plays at a time.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RecordManager {

	private static final float screendensity = 1.0f;
	/**
	 * Divisor that turns raw amplitude into the volume steps fed to the decibel formula; with
	 * density 1.0 it is 600.
	 */
	private static int BASE = (int) (600 * screendensity);
	/**
	 * Milliseconds between level samples; startPlay also rewinds by twice this value.
	 */
	private static int SPACE = 300;// 间隔取样时间

	public static int maxdb = 0;
	public static int volume = 0;
	public static int db = 0;
	public static boolean playing = false;
	public static boolean isbusy = false;
	public static boolean Recording = false;
	/**
	 * Time of the first sample whose volume exceeded 1, or 0 until then; reset at each recording
	 * start.
	 */
	public static long playstarttime = 0;
	public static final int MAX_LENGTH = 10000;
	public static long StartTime = 0;
	private static final Handler mHandler = new Handler();
	private static Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	private static TextView volumetext;

	private static MediaRecorder myAudioRecorder;

	private static MediaPlayer mPlayer = null;

	public boolean downloadautoplay = false;

	public static void startRecorder(TextView volumeTextVIew) {

		try {

			// isbusy marks a start in progress, so a second call made meanwhile returns at once.
			if (isbusy) {
				return;
			}
			isbusy = true;

			if (Recording) {
				return;
			}

			maxdb = 0;
			volume = 0;
			playstarttime = 0;

			// Each recording overwrites the same soundtmp.amr in the sound directory, so the
			// previous take is deleted first.
			String savepath = StaticValue.getsounddir() + "/" + "soundtmp.amr";
			File f = new File(savepath);
			if (f.exists()) {
				f.delete();
			}

			myAudioRecorder = new MediaRecorder();
			myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myAudioRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			if (Build.VERSION.SDK_INT >= 10) {
				myAudioRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			} else {
				myAudioRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			}

			myAudioRecorder.setMaxDuration(10 * 1000);// 10秒自动停止

			myAudioRecorder.setOutputFile(savepath);

			myAudioRecorder
					.setOnErrorListener(new MediaRecorder.OnErrorListener() {

						@Override
						public void onError(MediaRecorder mr, int what,
								int extra) {

							// The error path tears down the recorder and clears Recording, which
							// also ends the updateMicStatus loop on its next tick.
							try {
								myAudioRecorder.stop();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
							myAudioRecorder.release();
							myAudioRecorder = null;

							Recording = false;
						}
					});
			myAudioRecorder.prepare();

			myAudioRecorder.start();

			Recording = true;

			StartTime = System.currentTimeMillis();

			volumetext = volumeTextVIew;

			// Starts the level polling loop, which reschedules itself until recording stops or the
			// recorder is gone.
			updateMicStatus();

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When prepare or start threw, Recording is still false, so the half-built recorder is
		// released here.
		if (!Recording && myAudioRecorder != null) {
			myAudioRecorder.release();
			myAudioRecorder = null;
		}

		isbusy = false;
	}

	/**
	 * Returns the session's peak decibel value if a recording was running or starting, otherwise
	 * 0.
	 */
	public static int stopRecorder() {
		if (isbusy || Recording)// 正在启动或停止
		{
			if (myAudioRecorder != null) {

				try {

					// stop throws a RuntimeException when no valid audio has been captured yet,
					// for example right after start; the recorder is released either way.
					myAudioRecorder.stop();

				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				myAudioRecorder.release();
				myAudioRecorder = null;
			}

			Recording = false;
			isbusy = false;

			return maxdb;
		}

		isbusy = false;
		Recording = false;

		return 0;
	}

	/**
	 * Returns true once the file is loaded and a seek is requested; actual playback begins in the
	 * seek listener.
	 */
	public static boolean startPlay(String filename, int currplaypostion) {

		String savepath = StaticValue.getsounddir() + "/" + filename;
		File f = new File(savepath);
		if (!f.exists()) {
			return false;
		}

		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}

			} catch (IllegalStateException e) {

			}
			mPlayer.release();
			mPlayer = null;

		}

		mPlayer = new MediaPlayer();

		// Playback starts only when the seek finishes, and playing becomes true there, not when
		// startPlay returns.
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				try {

					mp.start();

					playing = true;

				} catch (IllegalStateException e) {

				}

			}
		});
		// Releases the player when the file ends, so mPlayer is null again afterwards.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayer.release();
				mPlayer = null;
				playing = false;
			}
		});

		try (FileInputStream fis = new FileInputStream(f)) {

			mPlayer.setDataSource(fis.getFD());

			mPlayer.prepare();

			// currplaypostion,视音偏差

			int startposition = currplaypostion - SPACE * 2;
			// Playback starts 2 × SPACE = 600 ms before the requested position, clamped at 0; for
			// example 1500 gives 900 and 400 gives 0.
			if (startposition < 0) {
				startposition = 0;
			}
			mPlayer.seekTo(startposition);

			return true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {

		}

		mPlayer.release();
		mPlayer = null;
		return false;
	}

	public static void stopPlay() {
		if (mPlayer == null) {
			playing = false;
			return;

		}

		try {

			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}

		} catch (IllegalStateException e) {

		}
		mPlayer.release();

		mPlayer = null;
		playing = false;

	}

	private static void updateMicStatus() {

		// Returning without reposting is what ends the polling loop.
		if (myAudioRecorder == null || !Recording) {
			return;
		}

		if (volumetext == null) {
			return;
		}

		try {
			// Integer division of the peak amplitude since the previous call; 6000 gives volume
			// 10, so db = 20 × log10(10) = 20.
			volume = myAudioRecorder.getMaxAmplitude() / BASE;
		} catch (IllegalStateException e) {
			return;
		}

		db = 0;
		if (volume > 1) {
			if (playstarttime == 0) {
				playstarttime = System.currentTimeMillis();
			}
			db = (int) (20 * Math.log10(volume));
		}

		if (db > maxdb) {
			maxdb = db;
		}

		int voicesize;

		// The view's height becomes twice the db value in pixels, so 20 dB gives 40 px; its parent
		// must be a RelativeLayout for the cast below.
		voicesize = (int) (1 * db * screendensity);

		RelativeLayout.LayoutParams volumetextlp = (RelativeLayout.LayoutParams) volumetext
				.getLayoutParams();

		volumetextlp.height = voicesize * 2;
		volumetext.setLayoutParams(volumetextlp);

		mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
	}

	// 声音片断播放-----------------------------

	private static int playindex = 0;

	/**
	 * Plays soundid[index], then on each completion waits 400 ms and plays the next entry until
	 * the array ends; playindex is static state shared by the sequence.
	 */
	public static void Playsound(final Context activity, final int[] soundid,
			int index) {

		playindex = index;

		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}

			} catch (IllegalStateException e) {

			}
			mPlayer.release();
			mPlayer = null;

		}

		// MediaPlayer.create returns an already prepared player, so start can follow directly.
		mPlayer = MediaPlayer.create(activity, soundid[playindex]);
		mPlayer.setLooping(false);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(final MediaPlayer mp) {

				playindex = playindex + 1;
				if (playindex < soundid.length) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// A sound started meanwhile has replaced this player; this sequence ends here.
							if (mp == mPlayer)
								Playsound(activity, soundid, playindex);
						}
					}, 400);
				}

			}
		});

		try {
			mPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Speaks a string digit by digit; "120" plays sound1, sound2, sound0. Any non-digit character
	 * makes Integer.valueOf throw.
	 */
	public static void playnumber(Context activity, String n) {

		int[] s = new int[n.length()];

		for (int i = 0; i < n.length(); i++) {

			s[i] = getsoundid(Integer.valueOf(n.substring(i, i + 1)));

		}
		Playsound(activity, s, 0);

	}

	public static int getsoundid(int n) {

		// Defaults to sound1, so 1 and any unlisted value, such as 11 or -1, map to sound1.
		int r = R.raw.sound1;
		switch (n) {
		case 0:
			r = R.raw.sound0;
			break;
		case 2:
			r = R.raw.sound2;
			break;
		case 3:
			r = R.raw.sound3;
			break;
		case 4:
			r = R.raw.sound4;
			break;
		case 5:
			r = R.raw.sound5;
			break;
		case 6:
			r = R.raw.sound6;
			break;
		case 7:
			r = R.raw.sound7;
			break;
		case 8:
			r = R.raw.sound8;
			break;
		case 9:
			r = R.raw.sound9;
			break;
		case 10:
			r = R.raw.sound10;
			break;
		}
		return r;
	}

}
