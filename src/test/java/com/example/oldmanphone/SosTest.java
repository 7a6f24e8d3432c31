/*
 * Robolectric tests cover the emergency countdown screen (Sos), its setup screen (Sossetting) and
 * the send-result receiver (SmsSendReceiver), with host.SmsService installed as a shadow and a
 * fake contacts provider. setUp reuses SmsTest.startapp for a fresh database and adds two contacts
 * whose numbers are stored with spaces and with dashes. It also clears the shared
 * ShadowSmsManager's last-sent records. SOS numbers are written straight into the sos table with
 * soscontact() and read back in ID order with soscontacts(). The Sos tests idle the looper for 10
 * seconds so the countdown, which starts at "9", can run out and sending can happen; delivery
 * status then comes back through each message's PendingIntent.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import host.ContactsProvider;
import host.SmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * host.SmsService is applied as a Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsService.class)
public class SosTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		SmsTest.startapp();
		TestSupport.contact("张三", "138 0000 0000");
		TestSupport.contact("李四", "139-0000-0000");
		// SmsManager.getDefault() is one instance for every test.
		smsmanager().clearLastSentTextMessageParams();
		smsmanager().clearLastSentMultipartTextMessageParams();
	}

	private static void soscontact(String number) {
		DB db = new DB();
		// The number is bound as a query parameter and inserted directly, without going through
		// Sossetting.
		db.db_cmd(db.Table_sos, "insert into sos (phoneNumber) values (?)", new String[]{number});
	}

	private static List<String> soscontacts() {
		DB db = new DB();
		Cursor c = db.db_select(db.Table_sos, "select phoneNumber from sos order by ID");
		List<String> numbers = new ArrayList<>();
		// Row 0 is read before any move, so this expects db_select to return the cursor already on
		// its first row. moveToNext returns false after the last row, which ends the loop; an
		// empty result never enters it.
		for (boolean more = c.getCount() > 0; more; more = c.moveToNext()) numbers.add(c.getString(0));
		c.close();
		return numbers;
	}

	private static ShadowSmsManager smsmanager() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Each list row as the user sees it, its text views joined with "|". */
	private static List<String> rows(Activity a, int... ids) {
		ListView lv = a.findViewById(R.id.listView1);
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 8000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int id : ids) {
				View v = lv.getChildAt(i).findViewById(id);
				// CheckBox is a subclass of TextView, so it is tested first; it renders as "true"
				// or "false" rather than its label.
				row.append(row.length() > 0 ? "|" : "").append(v instanceof CheckBox ? String.valueOf(((CheckBox) v).isChecked()) : ((TextView) v).getText());
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void countdownCanBeStoppedAndThenClosed() {
		soscontact("13800000000");
		Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
		// The countdown shows 9 straight after setup and 8 once 1.1 s has passed.
		assertEquals("9", text(sos, R.id.timertext));
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("8", text(sos, R.id.timertext));

		// The first click stops the countdown: the label changes and 20 more seconds neither tick
		// the timer nor send anything. A second click closes the screen.
		sos.findViewById(R.id.button1).performClick();
		assertEquals(app.getString(R.string.stopsos), text(sos, R.id.textView1));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals("8", text(sos, R.id.timertext));
		assertNull(smsmanager().getLastSentTextMessageParams());
		sos.findViewById(R.id.button1).performClick();
		assertTrue(sos.isFinishing());
	}

	@Test
	public void withoutSosContactsTheSetupOpensWithTheMessage() {
		Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// With an empty sos table, two activities start in this order once the countdown ends:
		// first a message box with the nososcontact text, then Sossetting.
		Intent message = shadowOf(sos).getNextStartedActivity();
		assertEquals(app.getString(R.string.nososcontact), message.getStringExtra("messagetxt"));
		assertEquals(Sossetting.class.getName(), shadowOf(sos).getNextStartedActivity().getComponent().getClassName());
		assertNull(smsmanager().getLastSentTextMessageParams());
	}

	@Test
	public void eachSosContactGetsTheTextAndItsRowFollowsTheSentResult() throws Exception {
		soscontact("13800000000");
		soscontact("13900000000");
		Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

		String sending = app.getString(R.string.sendsosing);
		// Rows take their names from contacts even though the contacts store formatted numbers.
		// Both rows show "sending" until a result arrives.
		assertEquals(Arrays.asList("张三|13800000000|" + sending, "李四|13900000000|" + sending), rows(sos, R.id.nametext, R.id.phonenumber, R.id.mark));
		ShadowSmsManager.TextSmsParams last = smsmanager().getLastSentTextMessageParams();
		// The last message went to the second SOS number, so numbers are sent in table order, and
		// the text is the default sostext.
		assertEquals("13900000000", last.getDestinationAddress());
		assertEquals(app.getString(R.string.sostext), last.getText());

		// The radio reports back through each message's sent intent.
		last.getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		// FLAG_NO_CREATE returns only an existing PendingIntent (null otherwise), so this finds
		// the first message's sent intent only if it was created with request code 1 and the bare
		// "SENT_SMS_ACTION" action.
		PendingIntent first = PendingIntent.getBroadcast(app, 1, new Intent("SENT_SMS_ACTION"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
		first.send(Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		// Row 1 got RESULT_OK and shows the success mark; row 2 got NO_SERVICE and shows the
		// failure mark.
		assertEquals(Arrays.asList(app.getString(R.string.sendsosok), app.getString(R.string.sendsosfail)), rows(sos, R.id.mark));
	}

	@Test
	public void anSosNumberNotInContactsGetsTheTextToo() {
		soscontact("13700000000");
		Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// With no matching contact, the row shows the number and the message is still sent.
		assertEquals(Arrays.asList("13700000000"), rows(sos, R.id.phonenumber));
		assertEquals("13700000000", smsmanager().getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void aLongSosTextGoesAsAMultipartMessage() {
		soscontact("138-0000-0000");
		StringBuilder text = new StringBuilder();
		while (text.length() <= 70) text.append("我摔倒了，在家里客厅，请马上过来。");
		// Slot 8 holds the SOS text (sosSetupEditsTheText reads it back from there).
		setup.savesetupinfo(text.toString(), 8);
		Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

		ShadowSmsManager.TextMultipartParams sent = smsmanager().getLastSentMultipartTextMessageParams();
		// The dashes in "138-0000-0000" are stripped from the destination address.
		assertEquals("13800000000", sent.getDestinationAddress());
		assertTrue(sent.getParts().size() > 1);
		// The parts joined back together give the whole text, and there is one sent intent per
		// part.
		assertEquals(text.toString(), String.join("", sent.getParts()));
		assertEquals(sent.getParts().size(), sent.getSentIntents().size());
	}

	@Test
	public void onlyASentResultCountsAsSent() throws Exception {
		final List<String> results = new ArrayList<>();
		SmsSendReceiver receiver = new SmsSendReceiver();
		receiver.onreceiverback(new SmsSendReceiver.SmsInterface() {
			@Override
			public void smssendback(int resultCode, String phonenumber) {
				// The receiver's callback code is 0 for failure and non-zero otherwise.
				results.add(phonenumber + ":" + (resultCode == 0 ? "failed" : "sent"));
			}
		});
		app.registerReceiver(receiver, new IntentFilter("SENT_SMS_ACTION"));
		int[] codes = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_RADIO_OFF,
				SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED};
		for (int code : codes) {
			// Request code 0 and the same intent each time give one shared PendingIntent; each
			// send(code) delivers a broadcast with that result code.
			PendingIntent.getBroadcast(app, 0, new Intent("SENT_SMS_ACTION").putExtra("phonenumber", "110"), 0).send(code);
		}
		ShadowLooper.idleMainLooper();
		// Only RESULT_OK is reported as sent; each of the five error codes comes back as failed.
		assertEquals(Arrays.asList("110:sent", "110:failed", "110:failed", "110:failed", "110:failed", "110:failed"), results);
	}

	@Test
	public void sosSetupTicksAndUnticksContacts() {
		Sossetting set = Robolectric.buildActivity(Sossetting.class).setup().get();
		// With nothing ticked, the list shows 李四 before 张三, and the phone column shows the numbers
		// without their spaces or dashes.
		assertEquals(Arrays.asList("李四|13900000000|false", "张三|13800000000|false"), rows(set, R.id.name, R.id.phone, R.id.CheckBox1));

		((ListView) set.findViewById(R.id.listView1)).getChildAt(1).findViewById(R.id.CheckBox1).performClick();
		// Ticking 张三 (row 1) stores that contact's number in the sos table at once.
		assertEquals(Arrays.asList("13800000000"), soscontacts());
		// Ticked contacts come first.
		set = Robolectric.buildActivity(Sossetting.class).setup().get();
		assertEquals(Arrays.asList("张三|true", "李四|false"), rows(set, R.id.name, R.id.CheckBox1));
		((ListView) set.findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.CheckBox1).performClick();
		// Unticking the first row, now 张三, removes the number again.
		assertEquals(Arrays.asList(), soscontacts());
	}

	@Test
	public void sosSetupSearchesByNameOrNumber() {
		Sossetting set = Robolectric.buildActivity(Sossetting.class).setup().get();
		// The search field stays hidden until the search button is pressed.
		assertEquals(View.GONE, set.findViewById(R.id.searchlayout).getVisibility());
		set.findViewById(R.id.searchbtn).performClick();
		((EditText) set.findViewById(R.id.searchtext)).setText("张");
		// The one-second idle lets any delayed filtering run before the rows are read.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("张三"), rows(set, R.id.name));
		((EditText) set.findViewById(R.id.searchtext)).setText("1390");
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// Digits match the stored "139-0000-0000" even though it contains dashes.
		assertEquals(Arrays.asList("李四"), rows(set, R.id.name));
	}

	@Test
	public void sosSetupEditsTheText() {
		Sossetting set = Robolectric.buildActivity(Sossetting.class).setup().get();
		// With nothing saved yet, the field shows the default sostext.
		assertEquals(app.getString(R.string.sostext), text(set, R.id.sossmstext));
		((EditText) set.findViewById(R.id.sossmstext)).setText("我在公园摔倒了");
		// Typing alone saves the text to slot 8; no save button is pressed.
		assertEquals("我在公园摔倒了", setup.getsetupinfo(8));
		set = Robolectric.buildActivity(Sossetting.class).setup().get();
		assertEquals("我在公园摔倒了", text(set, R.id.sossmstext));
	}

	@Test
	public void sosSetupClearsAllAfterTheConfirmation() {
		soscontact("13800000000");
		soscontact("13900000000");
		Sossetting set = Robolectric.buildActivity(Sossetting.class).setup().get();
		// Each number in the sos table shows as a ticked row.
		assertEquals(Arrays.asList("true", "true"), rows(set, R.id.CheckBox1));
		set.findViewById(R.id.clearbtn).performClick();

		ShadowActivity.IntentForResult ask = shadowOf(set).getNextStartedActivityForResult();
		// Before the box is confirmed, both SOS numbers are still stored.
		assertEquals(2, soscontacts().size());
		Messagebox box = Robolectric.buildActivity(Messagebox.class, ask.intent).setup().get();
		box.findViewById(R.id.okbtn).performClick();
		shadowOf(set).receiveResult(ask.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		assertEquals(Arrays.asList(), soscontacts());
		// After OK the sos table is empty and the open list unticks every row.
		assertEquals(Arrays.asList("false", "false"), rows(set, R.id.CheckBox1));
	}
}
