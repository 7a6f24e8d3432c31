/*
 * Robolectric tests for the phone screens: the Mainphone tabs (dialer, call log and contacts), the
 * call warning screen, adding and editing a contact with a photo, the blacklist, and the number
 * rules in globalClass. Before each test the DB is reset, the contact, call-log, call, camera and
 * storage permissions are granted, and ContactsProvider and CallLogProvider are registered under
 * their authorities. The app's queries, and the helpers that insert groups, memberships and calls,
 * all go to those providers through one ContentResolver. Results between activities are handed
 * back with receiveResult. The main looper is advanced with idle for posted and delayed work, such
 * as the 1100 ms waits after search text changes.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import host.CallLogProvider;
import host.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	/**
	 * The application and its ContentResolver, set again in setUp before every test.
	 */
	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshDb();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registered before any screen is built, so the screens' contact and call-log queries
		// reach these providers.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
		cr = app.getContentResolver();
	}

	// ---- helpers: the phone's own data, as a real phone would hold it ----

	private void attention(long raw) {
		// Each call makes a new group titled with attentiontext, then a GroupMembership data row
		// that puts the raw contact into it.
		ContentValues g = new ContentValues();
		g.put(ContactsContract.Groups.TITLE, app.getString(R.string.attentiontext));
		long group = ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, g));
		ContentValues v = new ContentValues();
		v.put(GroupMembership.RAW_CONTACT_ID, raw);
		v.put(GroupMembership.GROUP_ROW_ID, group);
		v.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	private void call(String number, String name, int type, long ago, int duration) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		// ago is in ms before now. For example, 3_600_000 is one hour earlier, so a smaller ago
		// means a newer entry.
		v.put(CallLog.Calls.DATE, System.currentTimeMillis() - ago);
		v.put(CallLog.Calls.DURATION, duration);
		cr.insert(CallLog.Calls.CONTENT_URI, v);
	}

	private List<String> phoneNames(String selection, String[] args) {
		List<String> names = new ArrayList<>();
		// Sorted by SORT_KEY_PRIMARY. A null selection returns every phone row.
		Cursor c = cr.query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME}, selection, args, Phone.SORT_KEY_PRIMARY);
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		return names;
	}

	private static void idle(long ms) {
		// Moves the looper clock forward by ms and runs every task due in that window, including
		// delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Mainphone openPhone() {
		Mainphone a = Robolectric.buildActivity(Mainphone.class).setup().get();
		// 50 ms lets the work that Mainphone posts during setup run before the test looks at
		// views.
		idle(50);
		return a;
	}

	/** The view of one tab's fragment, since the tabs share view ids. */
	private static View tab(Mainphone a, Class<?> fragment) {
		// Returns null when no fragment of that class is attached, for example a tab that has not
		// been opened yet.
		for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (fragment.isInstance(f)) return f.getView();
		}
		return null;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static View row(AdapterView<?> list, int position) {
		// Builds a new row view on every call, so after a tap the row must be fetched again to see
		// its changed state.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(AdapterView<?> list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static void clickItem(AdapterView<?> list, int position) {
		// Passes the row position as both the position and the id.
		list.performItemClick(row(list, position), position, position);
	}

	/** Texts of the contacts list rows (titles and contacts), without the header. */
	private static List<String> listNames(ListView list) {
		List<String> names = new ArrayList<>();
		// Starts at 1 to skip the header row. Title rows have textView1 and contact rows have
		// name.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View v = row(list, i);
			TextView t = v.findViewById(R.id.name);
			names.add((t != null ? t : (TextView) v.findViewById(R.id.textView1)).getText().toString());
		}
		return names;
	}

	// ---- the screens ----

	/** The tabs show their page, remember the last one (slot 3) and Telselect hides tabs (slots 20, 21). */
	@Test
	public void tabsRememberAndHide() {
		Mainphone a = openPhone();
		assertNotNull(a.findViewById(R.id.phonenumbertext));
		// news_layout opens the call log tab (allbtn), and contacts_layout opens the contacts tab
		// (addbtn), which stores "1" in slot 3.
		a.findViewById(R.id.news_layout).performClick();
		idle(50);
		assertTrue(a.findViewById(R.id.allbtn).isShown());
		assertFalse(a.findViewById(R.id.phonenumbertext).isShown());
		a.findViewById(R.id.contacts_layout).performClick();
		idle(50);
		assertTrue(a.findViewById(R.id.addbtn).isShown());
		assertEquals("1", setup.getsetupinfo(3));

		// A new Mainphone opens on the contacts tab from slot 3, so the dialer's view is never
		// created.
		Mainphone b = openPhone();
		assertTrue(b.findViewById(R.id.addbtn).isShown());
		assertNull(b.findViewById(R.id.phonenumbertext));

		Telselect t = Robolectric.buildActivity(Telselect.class).setup().get();
		assertEquals(app.getString(R.string.bohao) + "窗", ((TextView) t.findViewById(R.id.textview1)).getText().toString());
		// onoffbtn1 writes "0" to slot 20 and hides the dialer tab. Even with slot 3 set back to
		// "0", the next Mainphone then opens on contacts. onoffbtn2 hides the whole tab bar.
		t.findViewById(R.id.onoffbtn1).performClick();
		assertEquals("0", setup.getsetupinfo(20));
		setup.savesetupinfo("0", 3);
		Mainphone c = openPhone();
		assertEquals(View.GONE, c.findViewById(R.id.message_layout).getVisibility());
		assertTrue(c.findViewById(R.id.addbtn).isShown());
		t.findViewById(R.id.onoffbtn2).performClick();
		assertEquals(View.GONE, openPhone().findViewById(R.id.menulayout).getVisibility());
	}

	/** Opened with other extras, then recreated: the restored tab is taken up, not added twice. */
	@Test
	public void phoneScreenWithOtherExtrasRecreated() {
		ActivityController<Mainphone> c = Robolectric.buildActivity(Mainphone.class, new Intent(app, Mainphone.class).putExtra("from", "desktop")).setup();
		idle(50);
		// After recreate, Mainphone must reuse the fragment the FragmentManager restored, leaving
		// exactly one.
		c.recreate();
		idle(50);
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
	}

	/** Digits with key sounds, matching contacts listed and picked, then the call. */
	@Test
	public void dialWithMatchesAndCall() {
		TestSupport.contact("张三", "138 0013 8000");
		TestSupport.contact("李四", "13900139000");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Gives every sound a 100 ms duration so the key players can be prepared, and collects
		// each player's shadow to check the last sound played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Mainphone a = openPhone();
		GridView keys = a.findViewById(R.id.gridView1);
		TextView number = a.findViewById(R.id.phonenumbertext);
		// Grid positions 0, 2 and 7 type 1, 3 and 8, giving "138", and the last key plays sound8.
		for (int key : new int[]{0, 2, 7}) clickItem(keys, key);
		assertEquals("138", number.getText().toString());
		assertEquals(R.raw.sound8, players.get(players.size() - 1).getSourceResId());
		ListView matches = a.findViewById(R.id.listView1);
		assertEquals(View.VISIBLE, matches.getVisibility());
		assertEquals(1, matches.getAdapter().getCount());
		// The stored number has spaces, yet it matches the typed prefix. Picking it fills in the
		// digits without spaces and hides the list.
		assertEquals("张三", rowText(matches, 0, R.id.textView1));
		clickItem(matches, 0);
		assertEquals("13800138000", number.getText().toString());
		assertEquals(View.GONE, matches.getVisibility());
		// Position 9 deletes the last digit, 10 types 0 and 11 dials. "13800138000" becomes
		// "1380013800" and then "13800138000" again.
		clickItem(keys, 9);
		assertEquals("1380013800", number.getText().toString());
		clickItem(keys, 10);
		clickItem(keys, 11);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800138000", call.getDataString());
	}

	/** Emergency numbers go straight out; blacklisted or unknown ones get the warning screen. */
	@Test
	public void callRoutesAndWarning() {
		TestSupport.contact("张三", "13800138000");
		openPhone();
		// An emergency number goes to the system EmergencyDialer component with a tel: URI, with
		// no warning.
		globalClass.Callphone("120");
		Intent emergency = nextStarted();
		assertEquals("com.android.phone.EmergencyDialer", emergency.getComponent().getClassName());
		assertEquals("tel:120", emergency.getDataString());

		new DB().db_cmd(new DB().Table_phoneblacklist, "insert into phoneblacklist (tel) values (?)", new String[]{"13800138000"});
		// The dashed form still matches the number stored without dashes, so the warning screen
		// opens with the blacklist text.
		globalClass.Callphone("138-0013-8000");
		Intent warn = nextStarted();
		assertEquals(callblacktishi.class.getName(), warn.getComponent().getClassName());
		assertEquals(app.getString(R.string.callblacktishi), warn.getStringExtra("titext"));

		// Slot 1 set to "1" sends numbers that are not in the contacts to the same screen with the
		// unknown-number text.
		setup.savesetupinfo("1", 1);
		globalClass.Callphone("13700137000");
		Intent unknown = nextStarted();
		assertEquals(app.getString(R.string.callkunowtishi), unknown.getStringExtra("titext"));

		ActivityController<callblacktishi> w = Robolectric.buildActivity(callblacktishi.class, unknown).setup();
		assertEquals(app.getString(R.string.callkunowtishi), ((TextView) w.get().findViewById(R.id.titext)).getText().toString());
		assertEquals("13700137000", ((TextView) w.get().findViewById(R.id.phonenumber)).getText().toString());
		// callbtn places the call anyway and finishes. cancelbtn only finishes and starts nothing.
		w.get().findViewById(R.id.callbtn).performClick();
		Intent anyway = nextStarted();
		assertEquals(Intent.ACTION_CALL, anyway.getAction());
		assertEquals("tel:13700137000", anyway.getDataString());
		assertTrue(w.get().isFinishing());

		callblacktishi w2 = Robolectric.buildActivity(callblacktishi.class, warn).setup().get();
		w2.findViewById(R.id.cancelbtn).performClick();
		assertTrue(w2.isFinishing());
		assertNull(nextStarted());
	}

	/** Attention group first, search, select and call, blacklist toggle, delete one and a checked batch, grid. */
	@Test
	public void contactsList() throws Exception {
		TestSupport.contact("王五", "13700137000");
		// TestSupport.contact's return value is used as the raw contact id. That contact is listed
		// under the attention title, and the rest follow under the all-contacts title.
		attention(TestSupport.contact("赵六", "13600136000"));
		TestSupport.contact("李四", "13900139000");
		Mainphone a = openPhone();
		a.findViewById(R.id.contacts_layout).performClick();
		idle(50);
		View v = tab(a, Contact.class);
		ListView list = v.findViewById(R.id.listView1);
		assertEquals("3位" + app.getString(R.string.book_text), ((TextView) v.findViewById(R.id.navigationTitle)).getText().toString());
		assertEquals(List.of("关注联系人", "赵六", "全部联系人", "李四", "王五"), listNames(list));

		TextView search = v.findViewById(R.id.searchtext);
		search.setText("139");
		// 1100 ms lets the search's delayed filtering run.
		idle(1100);
		assertEquals(List.of("李四"), listNames(list));
		search.setText("");
		idle(1100);

		// Row 4 is the first contact under the all-contacts title (0 header, 1 attention title, 2
		// attention contact, 3 all title).
		clickItem(list, 4);
		assertEquals(View.VISIBLE, v.findViewById(R.id.calllayout).getVisibility());
		v.findViewById(R.id.callbtn).performClick();
		assertEquals("tel:13900139000", nextStarted().getDataString());

		// The row's blacklist button toggles the number. A freshly built row then offers
		// removeblacklist.
		row(list, 4).findViewById(R.id.blacklist).performClick();
		assertTrue(globalClass.inblacklist("13900139000"));
		assertEquals(app.getString(R.string.removeblacklist), rowText(list, 4, R.id.blacklist));

		// Single delete asks through Messagebox, and result code 3 confirms it. Result code 4
		// confirms the checked batch below.
		row(list, 5).findViewById(R.id.delbtn).performClick();
		IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Messagebox.class.getName(), ask.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(ask.intent, 3, new Intent());
		assertEquals(List.of("李四", "赵六"), phoneNames(null, null));
		assertEquals(List.of("关注联系人", "赵六", "全部联系人", "李四"), listNames(list));

		ExecutorService worker = Executors.newSingleThreadExecutor();
		// AsyncTask work is moved to a real thread so the batch delete runs off the main thread.
		// shutdown and awaitTermination wait for it, and idle then delivers its result to the
		// screen.
		ShadowPausedAsyncTask.overrideExecutor(worker);
		v.findViewById(R.id.selectbtn).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.bootlayout).getVisibility());
		v.findViewById(R.id.selall_layout).performClick();
		v.findViewById(R.id.del_layout).performClick();
		ask = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(ask.intent, 4, new Intent());
		worker.shutdown();
		assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
		// The rows are deleted on the worker; the list the screen reads changes on the main thread only.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		idle(50);
		assertEquals(List.of(), phoneNames(null, null));
		assertEquals("0位" + app.getString(R.string.book_text), ((TextView) v.findViewById(R.id.navigationTitle)).getText().toString());

		TestSupport.contact("孙七", "13500135000");
		// showtypebtn switches to the grid and stores "2" in slot 25.
		v.findViewById(R.id.showtypebtn).performClick();
		GridView grid = v.findViewById(R.id.gridView1);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("2", setup.getsetupinfo(25));
		assertEquals("孙七", rowText(grid, 2, R.id.textView1));
	}

	/** Add a contact with a camera photo cut by Imagecut, in the attention group; then edit it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addAndEditContactWithPhoto() throws Exception {
		Mainphone a = openPhone();
		a.findViewById(R.id.contacts_layout).performClick();
		idle(50);
		View v = tab(a, Contact.class);
		v.findViewById(R.id.addbtn).performClick();
		IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		BookAdd b = Robolectric.buildActivity(BookAdd.class, add.intent).setup().get();
		((TextView) b.findViewById(R.id.name)).setText("周八");
		((TextView) b.findViewById(R.id.phonenumber)).setText("13800138000");
		((CheckBox) b.findViewById(R.id.checkBox1)).setChecked(true);

		b.findViewById(R.id.setphotobtn).performClick();
		IntentForResult sel = shadowOf(b).getNextStartedActivityForResult();
		Selphoto s = Robolectric.buildActivity(Selphoto.class, sel.intent).setup().get();
		s.findViewById(R.id.editbtn).performClick();
		IntentForResult camera = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera app's part: it writes a 400 x 300 picture where it was asked to.
		File shot = new File(app.getFilesDir(), "images/photo.jpg");
		FileOutputStream out = new FileOutputStream(shot);
		// The file must exist before the OK result, because Selphoto passes its path on to
		// Imagecut.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult cut = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(shot.getPath(), cut.intent.getStringExtra("file"));
		Imagecut c = Robolectric.buildActivity(Imagecut.class, cut.intent).setup().get();
		c.findViewById(R.id.okbtn).performClick();
		// Imagecut's OK finishes with code 10 and writes a 220 x 220 JPEG to imagecuttmp.jpg in
		// the cache directory, cut from the 400 x 300 shot.
		assertEquals(10, shadowOf(c).getResultCode());
		byte[] jpeg = Files.readAllBytes(new File(StaticValue.getcachedir(), "imagecuttmp.jpg").toPath());
		Bitmap cutImage = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(220, cutImage.getWidth());
		assertEquals(220, cutImage.getHeight());
		// The results go back up the chain: 10 to Selphoto, which returns 1, and 1 to BookAdd,
		// which then shows delphotobtn.
		shadowOf(s).receiveResult(cut.intent, 10, null);
		assertEquals(1, shadowOf(s).getResultCode());
		shadowOf(b).receiveResult(sel.intent, 1, null);
		assertEquals(View.VISIBLE, b.findViewById(R.id.delphotobtn).getVisibility());

		// Saving finishes BookAdd with 1 and stores the contact with the 220-pixel photo.
		b.findViewById(R.id.editbtn).performClick();
		assertEquals(1, shadowOf(b).getResultCode());
		assertEquals(List.of("周八"), phoneNames(null, null));
		Cursor photo = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO}, ContactsContract.Data.MIMETYPE + "=?", new String[]{Photo.CONTENT_ITEM_TYPE}, null);
		assertTrue(photo.moveToFirst());
		assertEquals(220, BitmapFactory.decodeByteArray(photo.getBlob(0), 0, photo.getBlob(0).length).getWidth());
		photo.close();

		// Passing the add result back to Mainphone reloads the list. The checked box put the
		// contact under the attention title, with its photo shown.
		shadowOf(a).receiveResult(add.intent, 1, new Intent());
		idle(50);
		ListView list = v.findViewById(R.id.listView1);
		assertEquals(List.of("关注联系人", "周八"), listNames(list));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.photo).getVisibility());

		row(list, 2).findViewById(R.id.editbtn).performClick();
		BookAdd e = Robolectric.buildActivity(BookAdd.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(app.getString(R.string.editbtn), ((TextView) e.findViewById(R.id.navigationTitle)).getText().toString());
		assertEquals("周八", ((TextView) e.findViewById(R.id.name)).getText().toString());
		assertEquals("13800138000", ((TextView) e.findViewById(R.id.phonenumber)).getText().toString());
		assertTrue(((CheckBox) e.findViewById(R.id.checkBox1)).isChecked());
		assertEquals(View.VISIBLE, e.findViewById(R.id.delphotobtn).getVisibility());
		((TextView) e.findViewById(R.id.name)).setText("周九");
		((TextView) e.findViewById(R.id.phonenumber)).setText("13900139000");
		((CheckBox) e.findViewById(R.id.checkBox1)).setChecked(false);
		e.findViewById(R.id.editbtn).performClick();
		assertEquals(1, shadowOf(e).getResultCode());
		// REPLACE(data1,' ','') matches the stored number with or without spaces. Unchecking the
		// box removes the group membership, so no such data rows are left.
		assertEquals(List.of("周九"), phoneNames("REPLACE(data1,' ','')=?", new String[]{"13900139000"}));
		assertEquals(0, cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + "=?", new String[]{GroupMembership.CONTENT_ITEM_TYPE}, null).getCount());
	}

	/** Selphoto recreated while the camera app is in front still crops the photo taken. */
	@Test
	public void photoTakenWhileChooserRecreated() throws Exception {
		// FileProvider keeps the files folder of the first test that asked it, for the whole run.
		Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
		// Cleared before and again at the end, so neither this test nor later ones use roots
		// cached from another test's files folder.
		roots.clear();
		ActivityController<Selphoto> c = Robolectric.buildActivity(Selphoto.class).setup();
		c.get().findViewById(R.id.editbtn).performClick();
		IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		// Recreated between starting the camera and its result. The new instance gets the old
		// request code and must still start the crop on the same file.
		c.recreate();
		File shot = new File(app.getFilesDir(), "images/photo.jpg");
		new FileOutputStream(shot).close();
		shadowOf(c.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), shadowOf(c.get()).getNextStartedActivityForResult().intent.getStringExtra("file"));
		roots.clear();
	}

	/** All and missed calls, search, call back, delete, blacklist, add to contacts. */
	@Test
	public void callLog() {
		TestSupport.contact("张三", "13800138000");
		// Three calls, 60, 40 and 20 minutes ago. The list has a header plus three rows, newest
		// first, so row 1 is the outgoing call and row 3 the incoming one. 125 s is shown as 2 min
		// 5 s.
		call("13800138000", "张三", CallLog.Calls.INCOMING_TYPE, 3_600_000, 125);
		call("13700137000", null, CallLog.Calls.MISSED_TYPE, 2_400_000, 0);
		call("13600136000", null, CallLog.Calls.OUTGOING_TYPE, 1_200_000, 30);
		Mainphone a = openPhone();
		a.findViewById(R.id.news_layout).performClick();
		idle(50);
		View v = tab(a, Callrecord.class);
		ListView list = v.findViewById(R.id.listView1);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("13600136000", rowText(list, 1, R.id.textView2));
		assertEquals("张三", rowText(list, 3, R.id.textView1));
		assertTrue(rowText(list, 3, R.id.timelongtext).endsWith("通话2分5秒"));

		// weibtn keeps only missed calls (header plus one). Showing them also sets NEW to 0 for
		// the missed entry.
		v.findViewById(R.id.weibtn).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("13700137000", rowText(list, 1, R.id.textView2));
		assertTrue(rowText(list, 1, R.id.timelongtext).endsWith(app.getString(R.string.weijie)));
		Cursor missed = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NEW}, "type=3", null, null);
		missed.moveToFirst();
		assertEquals(0, missed.getInt(0));
		missed.close();

		// Blacklisting from the call log adds the number, and a rebuilt row shows the flag.
		// addtocontact opens BookAdd with the number filled in.
		row(list, 1).findViewById(R.id.blacklist).performClick();
		assertTrue(globalClass.inblacklist("13700137000"));
		View unknown = row(list, 1);
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.blacklistflag).getVisibility());
		unknown.findViewById(R.id.addtocontact).performClick();
		Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BookAdd.class.getName(), add.getComponent().getClassName());
		BookAdd b = Robolectric.buildActivity(BookAdd.class, add).setup().get();
		assertEquals("13700137000", ((TextView) b.findViewById(R.id.phonenumber)).getText().toString());

		v.findViewById(R.id.allbtn).performClick();
		TextView search = v.findViewById(R.id.searchtext);
		// The search matches the cached name, leaving the header and one row.
		search.setText("张");
		idle(1100);
		assertEquals(2, list.getAdapter().getCount());
		clickItem(list, 1);
		assertEquals(View.VISIBLE, v.findViewById(R.id.calllayout).getVisibility());
		v.findViewById(R.id.callbtn).performClick();
		assertEquals("tel:13800138000", nextStarted().getDataString());

		// Delete in the call log asks nothing: one row leaves the list, and the provider goes from
		// 3 entries to 2.
		row(list, 1).findViewById(R.id.delbtn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2, cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
	}

	/** The header row above the call log and contacts is no record; a pending search ends with the screen. */
	@Test
	public void headerRowAndSearchPendingAtClose() {
		TestSupport.contact("张三", "13800138000");
		call("13800138000", "张三", CallLog.Calls.INCOMING_TYPE, 3_600_000, 125);
		ActivityController<Mainphone> c = Robolectric.buildActivity(Mainphone.class).setup();
		idle(50);
		c.get().findViewById(R.id.news_layout).performClick();
		idle(50);
		View v = tab(c.get(), Callrecord.class);
		// A tap on the header row of either list must not open the call panel.
		clickItem(v.findViewById(R.id.listView1), 0);
		assertEquals(View.GONE, v.findViewById(R.id.calllayout).getVisibility());
		c.get().findViewById(R.id.contacts_layout).performClick();
		idle(50);
		View w = tab(c.get(), Contact.class);
		clickItem(w.findViewById(R.id.listView1), 0);
		assertEquals(View.GONE, w.findViewById(R.id.calllayout).getVisibility());
		((TextView) v.findViewById(R.id.searchtext)).setText("张");
		// The search is still waiting when the screen is destroyed. The later idle runs it anyway,
		// and the test only requires that nothing throws.
		c.pause().stop().destroy();
		idle(1100);
	}

	/** The blacklist lists numbers with contact names and removes one after confirmation. */
	@Test
	public void blacklistListAndRemove() {
		TestSupport.contact("张三", "13800138000");
		Mainphone a = openPhone();
		a.findViewById(R.id.contacts_layout).performClick();
		idle(50);
		DB db = new DB();
		// Inserted after Mainphone is open. Blacklist reads the table when it starts.
		db.db_cmd(db.Table_phoneblacklist, "insert into phoneblacklist (tel) values (?)", new String[]{"13800138000"});
		db.db_cmd(db.Table_phoneblacklist, "insert into phoneblacklist (tel) values (?)", new String[]{"13700137000"});
		tab(a, Contact.class).findViewById(R.id.blacklistbtn).performClick();
		Blacklist bl = Robolectric.buildActivity(Blacklist.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("2个" + app.getString(R.string.blacklist), ((TextView) bl.findViewById(R.id.navigationTitle)).getText().toString());
		ListView list = bl.findViewById(R.id.listView1);
		assertEquals("张三", rowText(list, 0, R.id.textView1));
		assertEquals("13800138000", rowText(list, 0, R.id.textView2));
		// A number with no contact hides the name view.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.textView1).getVisibility());

		row(list, 0).findViewById(R.id.delbtn).performClick();
		IntentForResult ask = shadowOf(bl).getNextStartedActivityForResult();
		assertEquals(app.getString(R.string.removeblacklistmsg), ask.intent.getStringExtra("messagetxt"));
		// Result code 20000 confirms the removal. The count in the title drops from 2 to 1, and
		// leaving returns result 1.
		shadowOf(bl).receiveResult(ask.intent, 20000, new Intent());
		assertEquals("1个" + app.getString(R.string.blacklist), ((TextView) bl.findViewById(R.id.navigationTitle)).getText().toString());
		assertFalse(globalClass.inblacklist("13800138000"));
		bl.findViewById(R.id.returnbtn).performClick();
		assertEquals(1, shadowOf(bl).getResultCode());
		assertTrue(bl.isFinishing());
	}

	// ---- the rules they rest on ----

	@Test
	public void phoneNumberFormats() {
		// Five forms: bare digits, 3-4-4 dashed, +86 with bare digits, +86 dashed, and the input
		// as given. Numbers that are not 11 digits, such as 110 or a bare +86, come back unchanged
		// in all five.
		assertArrayEquals(new String[]{"13800138000", "138-0013-8000", "+8613800138000", "+86138-0013-8000", "+86 138-0013 8000"},
				globalClass.phoneNumberformat("+86 138-0013 8000"));
		assertArrayEquals(new String[]{"110", "110", "110", "110", "110"}, globalClass.phoneNumberformat("110"));
		assertArrayEquals(new String[]{"+86", "+86", "+86", "+86", "+86"}, globalClass.phoneNumberformat("+86"));
		assertEquals("13800138000", globalClass.clearphoneNumberformat("+86 138-0013-8000"));
	}

	@Test
	public void blacklistMatchesEveryFormOfTheNumber() {
		// Points DB at this application's files directory before opening it.
		DB.path = app.getFilesDir().getPath();
		DB db = new DB();
		db.db_cmd(db.Table_phoneblacklist, "insert into phoneblacklist (tel) values (?)", new String[]{"13800138000"});
		db.db_cmd(db.Table_phoneblacklist, "insert into phoneblacklist (tel) values (?)", new String[]{"139-0013-9000"});
		// Matches work both ways: a stored bare number matches spaced and dashed input, and a
		// stored dashed number matches bare input. One wrong digit does not match.
		assertTrue(globalClass.inblacklist("+86 138 0013 8000"));
		assertTrue(globalClass.inblacklist("138-0013-8000"));
		assertTrue(globalClass.inblacklist("13900139000"));
		assertFalse(globalClass.inblacklist("13800138001"));
	}

	@Test
	public void bookAddRefusesEmptyNameEmptyNumberAndKnownNumber() {
		TestSupport.contact("张三", "138 0013 8000");
		openPhone();
		BookAdd b = Robolectric.buildActivity(BookAdd.class).setup().get();
		TextView name = b.findViewById(R.id.name), number = b.findViewById(R.id.phonenumber);
		// A blank name, a blank number (a single space counts as empty), and a number a contact
		// already has in another format. Each case opens Messagebox with the matching text, and
		// BookAdd stays open and adds nothing.
		String[][] cases = {{" ", "13900139000", app.getString(R.string.cannotnull) + app.getString(R.string.name)},
				{"李四", " ", app.getString(R.string.cannotnull) + app.getString(R.string.tel)},
				{"李四", "+86 13800138000", app.getString(R.string.phoneisexists)}};
		for (String[] c : cases) {
			name.setText(c[0]);
			number.setText(c[1]);
			b.findViewById(R.id.editbtn).performClick();
			Intent box = nextStarted();
			assertEquals(Messagebox.class.getName(), box.getComponent().getClassName());
			assertEquals(c[2], box.getStringExtra("messagetxt"));
			assertFalse(b.isFinishing());
		}
		assertEquals(List.of("张三"), phoneNames(null, null));
	}
}
