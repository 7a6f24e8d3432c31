package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Warning before calling a blacklisted or unknown number, started by globalClass.Callphone with the
 * extras "phoneNumber" and "titext" (the reason). Call places the call anyway; cancel closes.
 */
public class callblacktishi extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_callblacktishi);
		final String phoneNumber = getIntent().getStringExtra("phoneNumber");
		((TextView) findViewById(R.id.titext)).setText(getIntent().getStringExtra("titext"));
		((TextView) findViewById(R.id.phonenumber)).setText(phoneNumber);
		Button callbtn = (Button) findViewById(R.id.callbtn);
		callbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globalClass.Callphonenow(callblacktishi.this, phoneNumber);
				finish();
			}
		});
		Button cancelbtn = (Button) findViewById(R.id.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
