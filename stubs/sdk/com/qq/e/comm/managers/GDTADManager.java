// Stand-in for the GDT ad SDK's manager (an ad service, not rebuilt): there is no ad service to sign in to.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
	private static final GDTADManager INSTANCE = new GDTADManager();

	public static GDTADManager getInstance() {
		return INSTANCE;
	}

	public boolean initWith(Context context, String appId) {
		return true;
	}
}
