/*
 * Shows the pending version and starts a download of it in an AsyncTask that holds only the
 * application context. Progress lives in the static percent and StaticValue.getupdating(), so any
 * later Update screen can show it. The task reaches whichever screen is open through the static
 * showing, which onCreate sets and onDestroy clears. On success the file is handed to the
 * installer; on failure a toast is shown.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the new version Scanversion found (StaticValue) and, on the user's word, downloads the
 * build at getupdatefilepath() (relative to app_url unless a whole URL) into files/images, then
 * hands it to the system installer through the app's FileProvider. StaticValue.getupdating() is
 * true while the download runs, which goes on when this screen is closed.
 */
public class Update extends Activity {
	/**
	 * The open screen, which shows the progress of the running download.
	 */
	private static Update showing = null;
	/**
	 * Kept static so a reopened screen still shows how far the running download has gone.
	 */
	private static int percent = 0;
	private ProgressBar progressbar;
	private TextView progresstext;
	private Button updatebtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.navigationTitle)).setText(getString(R.string.version) + StaticValue.getversion());
		TextView versiontext = (TextView) findViewById(R.id.versiontext);
		TextView updatetext = (TextView) findViewById(R.id.updatetext);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);
		progresstext = (TextView) findViewById(R.id.progresstext);
		updatebtn = (Button) findViewById(R.id.updatebtn);
		// Lets the running task refresh this screen; a newer screen replaces an older one here.
		showing = this;

		// Scanversion sets the build's path only when the server has a newer version.
		if (StaticValue.getupdatefilepath().isEmpty()) {
			versiontext.setText(getString(R.string.noupload));
			updatebtn.setVisibility(View.GONE);
		} else {
			versiontext.setText(getString(R.string.upload_titletxt) + " V" + StaticValue.getnewversion());
			updatetext.setText(StaticValue.getupdatetxt());
		}
		updatebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops a second tap from starting a second download.
				if (StaticValue.getupdating()) return;
				StaticValue.setupdating(true);
				percent = 0;
				showprogress();
				String path = StaticValue.getupdatefilepath();
				// Example: a path "APP/new.apk" is fetched from app_url followed by "APP/new.apk",
				// while a path beginning with "http" is used as it is.
				new download(getApplicationContext()).execute(path.startsWith("http") ? path : getString(R.string.app_url) + path);
			}
		});
		// A screen opened during a download shows the progress at once with the button disabled.
		showprogress();
	}

	private void showprogress() {
		int show = StaticValue.getupdating() ? View.VISIBLE : View.GONE;
		progressbar.setVisibility(show);
		progresstext.setVisibility(show);
		progressbar.setProgress(percent);
		progresstext.setText(percent + "%");
		updatebtn.setEnabled(!StaticValue.getupdating());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if no newer screen has already taken the slot.
		if (showing == this) showing = null;
	}

	private static class download extends AsyncTask<String, Integer, File> {
		/**
		 * Holds the application context, so the task does not keep a closed screen alive.
		 */
		private Context context;

		download(Context c) {
			context = c;
		}

		@Override
		protected File doInBackground(String... url) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url[0]).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				// getContentLength gives -1 when the size is unknown; progress is then not
				// published.
				long total = conn.getContentLength(), done = 0;
				// files/images is the folder the app's FileProvider shares.
				File dir = new File(context.getFilesDir(), "images");
				if (!dir.exists()) dir.mkdirs();
				// Saves under the URL's last path segment, so ".../APP/new.apk" becomes
				// images/new.apk.
				File f = new File(dir, url[0].substring(url[0].lastIndexOf('/') + 1));
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(f);
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) {
					out.write(b, 0, n);
					done += n;
					// Example: 4,000,000 of 8,000,000 bytes gives 50; the long arithmetic keeps
					// done*100 from overflowing.
					if (total > 0) publishProgress((int) (done * 100 / total));
				}
				out.close();
				in.close();
				conn.disconnect();
				return f;
			} catch (Exception e) {
				// Any failure, such as a timeout or a failed write, ends with null and the failure
				// toast.
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			// Runs on the main thread, so the screen can be updated directly.
			percent = p[0];
			if (showing != null) showing.showprogress();
		}

		@Override
		protected void onPostExecute(File f) {
			// Cleared before the refresh so the button is enabled again and the bar is hidden.
			StaticValue.setupdating(false);
			if (showing != null) showing.showprogress();
			if (f == null) {
				Toast.makeText(context, R.string.updatefail, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Shares the file through a content URI, and the read-grant flag below lets the
			// installer open it.
			intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".gdt.fileprovider", f), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		}
	}
}
