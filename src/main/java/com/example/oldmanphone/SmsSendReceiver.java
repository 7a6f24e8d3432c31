package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON
public class SmsSendReceiver extends BroadcastReceiver {
	public interface SmsInterface {
		void smssendback(int resultCode, String phonenumber);
	}

	void onreceiverback(SmsInterface back) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
