package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * SMS_RECEIVED: raises the new-SMS count the home tile's badge reads and tells the screen that
 * registered the callback (the inbox or the home page) to refresh.
 */
public class SmsReceiver extends BroadcastReceiver {
	public interface SmsInterface {
		void receiversmsback();
	}

	/** One listener at a time; a later screen replaces the earlier one. */
	private static SmsInterface smsinterface;

	static void newsmsback(SmsInterface back) {
		smsinterface = back;
	}

	static void cancelnewsmsback() {
		smsinterface = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		StaticValue.setsmsnums(StaticValue.getsmsnums() + 1);
		// A text asking for this phone's location is answered (or logged) by locationService.
		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (msgs != null && msgs.length > 0) {
			String body = "";
			for (SmsMessage m : msgs) body += m.getMessageBody();
			locationService.locationsms(context, msgs[0].getOriginatingAddress(), body);
		}
		newsms();
	}

	/**
	 * The messaging app stores the message on the same broadcast, so the listener is called on the
	 * main thread a second later, when the inbox can read it.
	 */
	private void newsms() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (smsinterface != null) {
					smsinterface.receiversmsback();
				}
			}
		}, 1000);
	}
}
