/*
 * Robolectric tests drive the SMS inbox (Sms), the thread view (Smsdetail), the confirmation box
 * (Messagebox) and the home screen (MainActivity) against a fake SMS content provider registered
 * under the "sms" authority. setUp grants the SMS permissions, registers that provider, resets the
 * app database and zeroes the unread counter, so every test starts from an empty store. Each test
 * seeds messages through the content resolver with sms(), opens the inbox and reads the list back
 * with rows(), which forces a layout so the ListView creates its row views. Screens started for a
 * result are chained by hand: the test captures the intent, builds the target activity with it,
 * then feeds that activity's result back to the caller with receiveResult.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import host.ContactsProvider;
import host.SmsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * Milliseconds in a day (86,400,000); tests subtract multiples of it from the current time to
	 * give messages distinct ages.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Application app;

	/** What MainActivity sets up for the helpers, on this test's own files dir. */
	static void startapp() throws Exception {
		// The database is reset before systeminit, so no rows carry over between tests; this
		// method is static so SosTest can reuse it.
		TestSupport.freshDb();
		// systeminit is given a bare Activity that has been built and set up, not MainActivity.
		globalClass.systeminit(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The permissions are granted before any activity is built.
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		startapp();
		// This runs after startapp. newMessageRaisesTheBadgeAndRefreshesTheOpenInbox expects the
		// counter to read exactly 1 after one broadcast, so it has to start at 0.
		StaticValue.setsmsnums(0);
	}

	/**
	 * box is the path segment, "inbox" or "sent", and read is 1 for read and 0 for unread; the new
	 * row's id is parsed from the URI that insert returns.
	 */
	private long sms(String box, String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", read);
		return ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://sms/" + box), v));
	}

	private Sms openinbox() {
		// setup() runs the activity through create, start and resume.
		Sms sms = Robolectric.buildActivity(Sms.class).setup().get();
		// Advancing the main looper by 500 ms lets delayed work posted during startup, such as the
		// list load, run before the test asserts.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return sms;
	}

	/** Each list row as the user sees it: "title|body|date|unread mark", or "-" for the banner's row. */
	private List<String> rows(Activity a) {
		ListView lv = a.findViewById(R.id.listView1);
		// A ListView creates child rows only when it is measured and laid out. The exact 1080×8000
		// size is tall enough that every row in these tests becomes a child, so getChildCount
		// equals the row count.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 8000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView title = row.findViewById(R.id.titletext);
			// A row without a titletext view (the banner's row) becomes "-". A visible counttext
			// badge appends "|new"; otherwise the row ends with the date.
			rows.add(title == null ? "-" : title.getText() + "|" + ((TextView) row.findViewById(R.id.textView1)).getText()
					+ "|" + ((TextView) row.findViewById(R.id.datetext)).getText()
					+ (row.findViewById(R.id.counttext).getVisibility() == View.VISIBLE ? "|new" : ""));
		}
		return rows;
	}

	private int count(String selection) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void inboxListsOneRowPerThreadNewestFirstWithBanner() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The contact is stored as "138 0000 0000" while the messages use "13800000000". The row
		// title must still show the name, so number matching has to ignore the spaces.
		TestSupport.contact("张三", "138 0000 0000");
		long now = System.currentTimeMillis();
		// Two threads are seeded. 10086 has "old" (3 days ago, read) and "bill" (1 day ago,
		// unread). 13800000000 has "hello" (2 days ago) and a sent "my reply" (half a day ago).
		sms("inbox", "10086", "old", now - 3 * DAY, 1);
		sms("inbox", "13800000000", "hello", now - 2 * DAY, 1);
		sms("sent", "13800000000", "my reply", now - DAY / 2, 1);
		sms("inbox", "10086", "bill", now - DAY, 0);
		// Builds the expected date text the same way the row is expected to show it: format now−1
		// day as "yyyy-MM-dd HH:mm", then pass it through dateformatShow.
		String yesterday = globalClass.dateformatShow(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(now - DAY)));
		Sms sms = openinbox();

		// Not the default SMS app: the banner shows, with the empty row 0 under it.
		assertEquals(View.VISIBLE, sms.findViewById(R.id.smsdefaultlayout).getVisibility());
		// One row per thread. 10086 shows only its newest message "bill" and is unread. 张三's row
		// shows "hello" and its 2-day date, not the newer sent reply, and it sorts after bill
		// because now−2 days is older than now−1 day.
		assertEquals(Arrays.asList("-", "10086|bill|" + yesterday + "|new", "张三|hello|" + globalClass.dateformatShow(
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(now - 2 * DAY)))), rows(sms));
		assertEquals(View.VISIBLE, sms.findViewById(R.id.clearbtn).getVisibility());

		// The button asks the system to change the default SMS app. The test then plays the
		// system: it makes this package the default and returns RESULT_OK.
		sms.findViewById(R.id.setsmsdefaultbtn).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(sms).getNextStartedActivityForResult();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, asked.intent.getAction());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		shadowOf(sms).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, sms.findViewById(R.id.smsdefaultlayout).getVisibility());
		// With the banner gone, its empty row 0 goes too, so the first row is the 10086 thread.
		assertEquals("10086", rows(sms).get(0).split("\\|")[0]);
	}

	@Test
	public void openingAThreadShowsItOldestFirstAndMarksItRead() {
		// Making this app the default hides the banner, so row 0 is the newest thread.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		long now = System.currentTimeMillis();
		sms("inbox", "10086", "first", now - 3000, 0);
		sms("sent", "10086", "answer", now - 2000, 1);
		sms("inbox", "10086", "second", now - 1000, 0);
		Sms sms = openinbox();
		ListView lv = sms.findViewById(R.id.listView1);
		// Both inbox messages are unread, so the thread row ends with "|new" and shows the newest
		// body, "second".
		assertEquals(true, rows(sms).get(0).startsWith("10086|second|") && rows(sms).get(0).endsWith("|new"));
		lv.performItemClick(lv.getChildAt(0), 0, 0);

		// The click starts Smsdetail for a result; the test builds that activity with the same
		// intent.
		Intent open = shadowOf(sms).getNextStartedActivityForResult().intent;
		assertEquals(Smsdetail.class.getName(), open.getComponent().getClassName());
		Smsdetail detail = Robolectric.buildActivity(Smsdetail.class, open).setup().get();
		assertEquals("10086", ((TextView) detail.findViewById(R.id.navigationTitle)).getText().toString());
		LinearLayout list = detail.findViewById(R.id.smslist);
		assertEquals(3, list.getChildCount());
		String[] bodies = {"first", "answer", "second"};
		// Received messages (inbox) sit on the left and the sent one on the right, in time order
		// from oldest to newest.
		int[] sides = {Gravity.LEFT, Gravity.RIGHT, Gravity.LEFT};
		for (int i = 0; i < 3; i++) {
			TextView bubble = (TextView) list.getChildAt(i);
			// The body is the second line of each bubble's text.
			assertEquals(bodies[i], bubble.getText().toString().split("\n")[1]);
			assertEquals(sides[i], ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity);
		}
		// Opening the thread marks both unread messages as read in the provider.
		assertEquals(0, count("read=0"));

		detail.findViewById(R.id.returnbtn).performClick();
		// Feeding Smsdetail's result back makes the inbox drop the unread mark.
		shadowOf(sms).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(false, rows(sms).get(0).endsWith("|new"));
	}

	@Test
	public void deletingAThreadRemovesItsMessages() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		long now = System.currentTimeMillis();
		sms("inbox", "10086", "a", now - 3000, 1);
		sms("sent", "10086", "b", now - 2000, 1);
		// 95555 (now−1000) is newer than any 10086 message (newest now−2000), so the 10086 thread
		// is child 1.
		sms("inbox", "95555", "c", now - 1000, 1);
		Sms sms = openinbox();
		// rows() is called only to force the layout, so the list has children to click.
		rows(sms);
		((ListView) sms.findViewById(R.id.listView1)).getChildAt(1).findViewById(R.id.delbtn).performClick();

		// Deleting a thread removes both its inbox and its sent messages, leaving only "c".
		assertEquals(0, count("address='10086'"));
		assertEquals(1, count(null));
		assertEquals(1, rows(sms).size());
		assertEquals("95555", rows(sms).get(0).split("\\|")[0]);
	}

	@Test
	public void clearAllDeletesEveryMessageAfterTheConfirmation() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		sms("inbox", "10086", "a", 1000, 1);
		sms("inbox", "95555", "b", 2000, 1);
		Sms sms = openinbox();
		sms.findViewById(R.id.clearbtn).performClick();

		ShadowActivity.IntentForResult ask = shadowOf(sms).getNextStartedActivityForResult();
		// Before confirmation the Messagebox carries the clearallsms prompt and nothing has been
		// deleted yet.
		assertEquals(app.getString(R.string.clearallsms), ask.intent.getStringExtra("messagetxt"));
		assertEquals(2, count(null));
		Messagebox box = Robolectric.buildActivity(Messagebox.class, ask.intent).setup().get();
		box.findViewById(R.id.okbtn).performClick();
		shadowOf(sms).receiveResult(ask.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());

		assertEquals(0, count(null));
		// After OK the list is empty, the empty-state view shows and the clear button hides.
		assertEquals(0, rows(sms).size());
		assertEquals(View.VISIBLE, sms.findViewById(R.id.noinfo).getVisibility());
		assertEquals(View.GONE, sms.findViewById(R.id.clearbtn).getVisibility());
	}

	@Test
	public void newMessageRaisesTheBadgeAndRefreshesTheOpenInbox() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		sms("inbox", "10086", "a", 1000, 1);
		Sms sms = openinbox();
		assertEquals(1, rows(sms).size());

		// An unread message is inserted first, so the broadcast has something new to find.
		sms("inbox", "95555", "new one", System.currentTimeMillis(), 0);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		// One idle delivers the broadcast; the counter goes to 1 before the inbox refreshes.
		ShadowLooper.idleMainLooper();
		assertEquals(1, StaticValue.getsmsnums());
		// A further second of looper time lets the open inbox reload.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The open inbox shows the message and clears the count.
		assertEquals("95555|new one", rows(sms).get(0).substring(0, 13));
		assertEquals(true, rows(sms).get(0).endsWith("|new"));
		assertEquals(0, StaticValue.getsmsnums());
	}

	/** The badge of the home screen's SMS tile. */
	private static View smsbadge(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(v.getContext().getString(R.string.sms_name))) {
			for (View tile = v; ; tile = (View) tile.getParent()) {
				if (tile.findViewById(R.id.counttext) != null) return tile.findViewById(R.id.counttext);
			}
		}
		// The instanceof test sits in the loop condition, so leaf views end the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View badge = smsbadge(((ViewGroup) v).getChildAt(i));
			if (badge != null) return badge;
		}
		return null;
	}

	@Test
	public void newMessageRaisesTheBadgeOnTheOpenHomeScreen() {
		// The setup entry is written before MainActivity is built, so the home screen is created
		// with it in place.
		setup.savesetupinfo("1", 31);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, smsbadge(home.getWindow().getDecorView()).getVisibility());

		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The broadcast alone shows the badge on the home screen that is already open; no message
		// row is inserted first.
		assertEquals(View.VISIBLE, smsbadge(home.getWindow().getDecorView()).getVisibility());
	}
}
