package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;

// SKELETON
public class locationService {
	public interface MyInterface {
		void locationback(int statecode, double lat, double lng, float acc, String address);
	}

	static void getLocation(Activity activity, boolean b, MyInterface back) {
	}

	static int scanlocation(Context context) {
		return 0;
	}

	static void timeout(Context context) {
	}
}
