package com.example.oldmanphone;

import android.os.AsyncTask;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Posts the params as a form to baseUrl + script and decodes the reply, a JSON array of arrays of
 * strings, into rows. Both handler calls come on the main thread; a network, HTTP or decoding
 * error calls taskFailed. A cancelled task calls neither.
 */
public class httpjson extends AsyncTask<String, Integer, String> {
	public interface HttpTaskHandler {
		void taskSuccessful(ArrayList<String[]> result, String s);

		void taskFailed(String msg);
	}

	private String baseurl;
	private HttpTaskHandler handler;
	private Map<String, String> param;
	private ArrayList<String[]> rows = new ArrayList<String[]>();
	private String error = "";

	public httpjson(String url) {
		baseurl = url;
	}

	public void setTaskHandler(HttpTaskHandler h) {
		handler = h;
	}

	public void setparam(Map<String, String> p) {
		param = p;
	}

	@Override
	protected String doInBackground(String... script) {
		try {
			StringBuilder form = new StringBuilder();
			if (param != null)
				for (Map.Entry<String, String> e : param.entrySet()) {
					if (form.length() > 0) form.append('&');
					form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			HttpURLConnection conn = (HttpURLConnection) new URL(baseurl + script[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + conn.getResponseCode();
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
			in.close();
			conn.disconnect();
			String s = buf.toString("UTF-8");
			JSONArray list = new JSONArray(s);
			for (int i = 0; i < list.length(); i++) {
				JSONArray r = list.getJSONArray(i);
				String[] row = new String[r.length()];
				for (int j = 0; j < r.length(); j++) row[j] = r.getString(j);
				rows.add(row);
			}
			return s;
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String s) {
		if (handler == null) return;
		if (s == null) handler.taskFailed(error);
		else handler.taskSuccessful(rows, s);
	}
}
