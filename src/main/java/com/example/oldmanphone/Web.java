package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Shows the page of extra "url" under the app's top bar; the title is extra "headtitle" when
 * given, else the page's own. Started with REORDER_TO_FRONT, so a new intent loads its url.
 */
public class Web extends Activity {
	private WebView webview;
	private TextView navigationTitle;
	private boolean fixedtitle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		navigationTitle = (TextView) findViewById(R.id.navigationTitle);
		webview = (WebView) findViewById(R.id.webView1);
		// Links open here rather than in a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (!fixedtitle) navigationTitle.setText(title);
			}
		});
		showpage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showpage(intent);
	}

	private void showpage(Intent intent) {
		String title = intent.getStringExtra("headtitle");
		fixedtitle = title != null;
		navigationTitle.setText(fixedtitle ? title : "");
		webview.loadUrl(intent.getStringExtra("url"));
	}
}
