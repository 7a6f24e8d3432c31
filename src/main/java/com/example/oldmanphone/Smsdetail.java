package com.example.oldmanphone;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The messages of one SMS thread, oldest first: received ones on the left in white, sent ones on
 * the right in green. Opening it marks the thread read. Sms starts it for result with the extras
 * groupid (thread_id), groupindex (list row) and lastid (the inbox's unread cut-off).
 */
public class Smsdetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_smsdetail);

		findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any result of 0 or more makes Sms reload its list, so it shows the thread read.
		setResult(getIntent().getIntExtra("groupindex", 0));

		String groupid = getIntent().getStringExtra("groupid");
		showsms(groupid, getIntent().getLongExtra("lastid", -1));

		ContentValues values = new ContentValues();
		values.put("read", 1);
		getContentResolver().update(Uri.parse("content://sms"), values, "thread_id=? and read=0", new String[]{groupid});
	}

	private void showsms(String groupid, long lastid) {
		LinearLayout smslist = findViewById(R.id.smslist);
		TextView title = findViewById(R.id.navigationTitle);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Cursor cursor = getContentResolver().query(Uri.parse("content://sms"),
				new String[]{"_id", "address", "date", "read", "body", "type"}, "thread_id=?", new String[]{groupid}, "date asc, _id asc");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			title.setText(cursor.getString(1));
			boolean received = cursor.getInt(5) == Telephony.Sms.MESSAGE_TYPE_INBOX;
			TextView text = new TextView(this);
			text.setText(globalClass.dateformatShow(format.format(new Date(cursor.getLong(2)))) + "\n" + cursor.getString(4));
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
			text.setTextColor(getResources().getColor(R.color.black));
			// Unread messages past the inbox's cut-off are new, as the inbox marks them.
			boolean isnew = cursor.getInt(3) == 0 && (lastid == -1 || cursor.getLong(0) > lastid);
			text.setTypeface(null, isnew ? Typeface.BOLD : Typeface.NORMAL);
			text.setBackgroundResource(received ? R.color.white : R.color.A4F894);
			text.setPadding(16, 12, 16, 12);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = received ? Gravity.LEFT : Gravity.RIGHT;
			lp.setMargins(received ? 0 : 80, 8, received ? 80 : 0, 8);
			smslist.addView(text, lp);
		}
		cursor.close();

		// Opens on the newest message, at the bottom.
		final ScrollView scrollview = findViewById(R.id.scrollView1);
		scrollview.post(new Runnable() {
			@Override
			public void run() {
				scrollview.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
}
