package com.example.oldmanphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SENT_SMS_ACTION, the sent report SmsManager broadcasts for each SOS message: tells the listener
 * the number it was for and whether it went out.
 */
public class SmsSendReceiver extends BroadcastReceiver {
	public interface SmsInterface {
		void smssendback(int resultCode, String phonenumber);
	}

	private SmsInterface smsinterface;

	void onreceiverback(SmsInterface back) {
		smsinterface = back;
	}

	/**
	 * The platform reports RESULT_OK (-1) for a sent message and an SmsManager error code otherwise;
	 * the listener gets 1 for sent and 0 for failed.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (smsinterface != null) {
			smsinterface.smssendback(getResultCode() == Activity.RESULT_OK ? 1 : 0, intent.getStringExtra("phonenumber"));
		}
	}
}
