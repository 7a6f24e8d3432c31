// Stand-in for the GDT splash ad (an ad service, not rebuilt): there is never an ad, so every fetch
// answers onNoAD on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
	private final SplashADListener listener;

	public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
		this.listener = listener;
	}

	public void setDeveloperLogo(int logo) {
	}

	public void fetchAdOnly() {
		noAd();
	}

	public void fetchFullScreenAdOnly() {
		noAd();
	}

	public void fetchAndShowIn(ViewGroup container) {
		noAd();
	}

	public void fetchFullScreenAndShowIn(ViewGroup container) {
		noAd();
	}

	private void noAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(new AdError());
			}
		});
	}
}
