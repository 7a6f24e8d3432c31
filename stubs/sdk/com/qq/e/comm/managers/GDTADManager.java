// Stand-in for the GDT ad SDK's manager (an ad service, not rebuilt): it keeps the app id it is given.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
	private static final GDTADManager INSTANCE = new GDTADManager();
	private String appId;

	public static GDTADManager getInstance() {
		return INSTANCE;
	}

	public boolean initWith(Context context, String appId) {
		this.appId = appId;
		return true;
	}
}
