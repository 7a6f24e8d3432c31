package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * The user agreement shown on the first start (slot 31 "0"). Agree saves slot 31 as "1" and
 * returns 2, which MainActivity needs to stay open; disagree (or Back) returns another code and
 * MainActivity closes.
 */
public class Agree extends Activity {

	final int _agreeok = 2;
	final int _agreeno = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);
		WebView webview = (WebView) findViewById(R.id.webView1);
		webview.loadUrl(getString(R.string.app_url) + "APP/apphtml.php?action=showhtml&vid=2241&fontsize=14");

		Button agreebtn = (Button) findViewById(R.id.agreebtn);
		agreebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setup.savesetupinfo("1", setup.agree);
				setResult(_agreeok);
				finish();
			}
		});
		Button disagreebtn = (Button) findViewById(R.id.disagreebtn);
		disagreebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(_agreeno);
				finish();
			}
		});
	}
}
