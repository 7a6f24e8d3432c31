package com.example.oldmanphone;

import android.content.Context;

// SKELETON
public class Cachemanager {
	public static String[] getTotalCacheSize(Context c) {
		return new String[]{"0", "0B"};
	}

	public static void clearAllCache(Context c) {
	}

	public static void cancel() {
	}
}
