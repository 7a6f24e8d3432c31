package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON
public class SmsReceiver extends BroadcastReceiver {
	public interface SmsInterface {
		void receiversmsback();
	}

	static void newsmsback(SmsInterface back) {
	}

	static void cancelnewsmsback() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
