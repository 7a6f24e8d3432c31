package com.example.oldmanphone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a picture into localDir (made when missing; the file is named by the URL's last part
 * and reused when there, unless reload), shows it in the ImageView and calls back on the main
 * thread.
 */
public class downloadimage extends AsyncTask<String, Integer, Bitmap> {
	public interface HttpTaskHandlerimage {
		void loadimageSuccessful();

		void loadimageFailed();
	}

	private ImageView imageview;
	private String localdir;
	private boolean reload;
	private HttpTaskHandlerimage handler;

	public downloadimage(ImageView v, String dir, boolean reload) {
		imageview = v;
		localdir = dir;
		this.reload = reload;
	}

	public void setTaskHandlerimage(HttpTaskHandlerimage h) {
		handler = h;
	}

	@Override
	protected Bitmap doInBackground(String... url) {
		try {
			String name = url[0].substring(url[0].lastIndexOf('/') + 1);
			if (name.isEmpty()) return null;
			File dir = new File(localdir);
			if (!dir.exists()) dir.mkdirs();
			File f = new File(dir, name);
			if (reload || !f.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url[0]).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				// Written under another name first, so a broken download is never reused.
				File tmp = new File(dir, name + ".tmp");
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
				out.close();
				in.close();
				conn.disconnect();
				if (!tmp.renameTo(f)) return null;
			}
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bm) {
		if (bm != null) imageview.setImageBitmap(bm);
		if (handler == null) return;
		if (bm != null) handler.loadimageSuccessful();
		else handler.loadimageFailed();
	}
}
