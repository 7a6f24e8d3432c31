/*
 * Robolectric tests for the News list, its category picker, the article page, offline handling and
 * the httpjson client, all against a local HTTP server started once per class. Replies arrive off
 * the main thread, so waitFor sleeps and runs the main looper until a condition holds, for up to
 * 500 rounds of 20 ms. Before each test the DB path points at the app's files directory, the
 * network is reported connected and News's static paging counters are set to 0. The expected
 * titles, counts and row ids depend on the server's fixed replies.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Base address handed to httpjson and expected at the start of the article URL that Web loads.
	 */
	static final String URL = "http://127.0.0.1:18080/";

	@BeforeClass
	public static void server() throws Exception {
		// Runs once before any test in the class. Nothing here stops the server.
		StandinServer.start();
	}

	/** News's statics start from 0 in the new process News runs in. */
	@Before
	public void fresh() {
		freshApp();
		// All tests share one JVM, so without this reset the lastid and maxid left by one test's
		// paging would carry over into the next.
		ReflectionHelpers.setStaticField(News.class, "lastid", 0);
		ReflectionHelpers.setStaticField(News.class, "maxid", 0);
	}

	/** A fresh app: its own DB file (DB keeps the last one open in a static), online. */
	static void freshApp() {
		TestSupport.freshDb();
		// Set after freshDb so DB opens its file in this application's files directory.
		DB.path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		online(true);
	}

	/** Runs the main looper until the server's replies have come in. */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// The condition is checked before each sleep. The assert fails on round 500, after about
		// 10 s of sleeping plus idle time.
		for (int i = 0; !c.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// on gives a connected Wi-Fi network. off sets no active network at all, which is how the
		// tests go offline.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The title the list shows in row i. */
	static String title(ListView list, int i) {
		// Builds a fresh row through the adapter instead of reading laid-out children, so rows
		// that are not on screen can be read too.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void listShowsNewestWithPicturesAndLoadsOlder() throws Exception {
		News news = Robolectric.buildActivity(News.class).setup().get();
		ListView list = news.findViewById(R.id.listView1);
		Button foot = news.findViewById(R.id.button1);
		waitFor(() -> list.getCount() == 5);
		assertEquals("保健品不能代替药品", title(list, 0));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("少量多次，不要等渴了再喝。", ((TextView) row.findViewById(R.id.content)).getText().toString());
		ImageView image = row.findViewById(R.id.imageView1);
		// The image view's tag becomes "1" once its picture has been fetched and saved under
		// newsimage.
		waitFor(() -> "1".equals(image.getTag()));
		assertTrue(new File(news.getFilesDir(), "newsimage/n106.png").length() > 0);
		assertEquals(View.GONE, row.findViewById(R.id.progressBar1).getVisibility());

		assertEquals(news.getString(R.string.loadmore), foot.getText().toString());
		// The footer loads older rows, 5 becoming 8. After that last page its text changes to
		// nomore.
		foot.performClick();
		waitFor(() -> list.getCount() == 8);
		assertEquals("秋冬季节老人如何保暖", title(list, 6));
		assertEquals(news.getString(R.string.nomore), foot.getText().toString());
	}

	@Test
	public void categoryPickedInNewssort() throws Exception {
		News news = Robolectric.buildActivity(News.class).setup().get();
		ListView list = news.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() == 5);
		news.findViewById(R.id.menubtn).performClick();
		Intent pick = shadowOf(news).getNextStartedActivity();
		Newssort sort = Robolectric.buildActivity(Newssort.class, pick).setup().get();
		ListView sorts = sort.findViewById(R.id.listView1);
		waitFor(() -> sorts.getCount() == 4);
		shadowOf(sorts).performItemClick(1);
		// Picking the second category finishes Newssort with result code 1.
		assertEquals(1, shadowOf(sort).getResultCode());

		// Handed back by hand with code 1. News then sets its title from the result and reloads
		// the list with 4 rows.
		shadowOf(news).receiveResult(pick, 1, shadowOf(sort).getResultIntent());
		assertEquals("健康养生", ((TextView) news.findViewById(R.id.navigationTitle)).getText().toString());
		waitFor(() -> list.getCount() == 4);
		assertEquals("每天喝多少水合适", title(list, 0));
		assertEquals("秋冬季节老人如何保暖", title(list, 2));
	}

	@Test
	public void articleOpensInWeb() throws Exception {
		News news = Robolectric.buildActivity(News.class).setup().get();
		ListView list = news.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() == 5);
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(news).getNextStartedActivity();
		Web web = Robolectric.buildActivity(Web.class, open).setup().get();
		// The article URL is the base address plus the showhtml action, the row's vid and font
		// size 25.
		assertEquals(URL + "APP/apphtml.php?action=showhtml&vid=107&fontsize=25",
				shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void offlineSaysSoAndRetryLoads() throws Exception {
		// Offline before setup, so the first load fails and the retry button shows loadfail.
		online(false);
		News news = Robolectric.buildActivity(News.class).setup().get();
		Button retry = news.findViewById(R.id.noworknettext);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(news.getString(R.string.loadfail), retry.getText().toString());
		online(true);
		retry.performClick();
		ListView list = news.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() == 5);
		assertEquals(View.GONE, retry.getVisibility());

		// Offline with rows shown: the footer says so, and a tap on it retries.
		Button foot = news.findViewById(R.id.button1);
		online(false);
		// Offline while rows are shown: the footer text becomes connectionErr instead of loading.
		// Once online again, a tap loads the 3 older rows.
		foot.performClick();
		assertEquals(news.getString(R.string.connectionErr), foot.getText().toString());
		online(true);
		foot.performClick();
		waitFor(() -> list.getCount() == 8);
	}

	@Test
	public void httpjsonDecodesRowsAndFailsOnBadReplies() throws Exception {
		ArrayList<String[]> rows = new ArrayList<>();
		ArrayList<String> failed = new ArrayList<>();
		httpjson.HttpTaskHandler h = new httpjson.HttpTaskHandler() {
			public void taskSuccessful(ArrayList<String[]> result, String s) {
				rows.addAll(result);
			}

			public void taskFailed(String msg) {
				failed.add(msg);
			}
		};
		// LinkedHashMap keeps the parameters in insertion order.
		Map<String, String> p = new LinkedHashMap<>();
		p.put("0-action", "getnewssort");
		// Two scripts that reply with rows, one missing script, and port 1, where nothing answers.
		String[][] calls = {{URL, "adhtml_oldmanphone.php"}, {URL, "APP/apphtml.php"}, {URL, "nothere.php"}, {"http://127.0.0.1:1/", "x.php"}};
		for (String[] c : calls) {
			httpjson t = new httpjson(c[0]);
			t.setTaskHandler(h);
			t.setparam(p);
			t.execute(c[1]);
		}
		// HTML instead of JSON, a missing script and no server each call taskFailed.
		waitFor(() -> failed.size() == 3);
		// The two good replies give four rows in all.
		assertEquals(4, rows.size());
		assertEquals("Y", rows.get(0)[0]);
		assertEquals("[1, 健康养生]", java.util.Arrays.toString(rows.get(1)));
	}
}
