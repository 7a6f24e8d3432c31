/*
 * Robolectric tests that drive the settings activity `setting` and the screens it opens, checking
 * what lands in the setup slots read by `setup.getsetupinfo`, in the programlist and information
 * tables, and in the intents started. Every test starts from `freshApp` through `setUp`, so the
 * database and the static flags are reset and a plain host activity is initialised before any
 * screen is built. The helpers `row`, `click`, `toggle` and `on` address the settings list by
 * fixed position, so the assertions depend on the list's row order. Dialog flows are played by
 * taking the started `Messagebox` intent and feeding a result code back with `receiveResult`.
 */
package com.example.oldmanphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import java.util.Arrays;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import host.Wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Host activity built in `setUp`; the exit test checks that the settings screen can finish it.
	 */
	private Activity home;

	/** A fresh app DB in this test's files dir (DB keeps its connection in a static field). */
	static Activity freshApp() throws Exception {
		// These statics are reset so a value set by an earlier test cannot carry into the next
		// one.
		TestSupport.freshDb();
		StaticValue.setinfonums(0);
		StaticValue.setsystembusy(false);
		StaticValue.setchangeprogramlist(false);
		StaticValue.setwindowstypechange(0);
		StaticValue.setSuperTtsChina(false);
		// Paused-looper AsyncTasks run their background work on the calling thread, so their
		// results are ready once the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		// App-wide initialisation uses the host activity as its context and must run before any
		// settings screen is built.
		globalClass.systeminit(home);
		return home;
	}

	static void idle() {
		// Runs only the tasks already queued on the paused main looper, without advancing the
		// clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		home = freshApp();
	}

	private setting open() {
		// `setup()` takes the activity through create, start and resume; the idle that follows
		// lets posted work such as the cache-size remark finish before anything is asserted.
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		idle();
		return s;
	}

	static View row(Activity a, int pos) {
		ListView lv = a.findViewById(R.id.listView1);
		// A null convertView makes the adapter bind a new view on each call, so every read
		// reflects the data at that moment rather than a view clicked earlier.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int pos) {
		ListView lv = a.findViewById(R.id.listView1);
		// Passes the position as the item id as well, then fires the list's item-click listener
		// with a freshly bound row.
		lv.performItemClick(row(a, pos), pos, pos);
	}

	/**
	 * Fires the switch's own click listener; in the settings list a switch row reacts to this and
	 * not to an item click.
	 */
	private static void toggle(Activity a, int pos) {
		((ToggleButton) row(a, pos).findViewById(R.id.toggleButton1)).performClick();
	}

	private static boolean on(Activity a, int pos) {
		// Reads the state the adapter derives when binding, not the state left on a previously
		// clicked view.
		return ((ToggleButton) row(a, pos).findViewById(R.id.toggleButton1)).isChecked();
	}

	/** Makes another app the default home, so settings offers its exit row. */
	private static void otherHome() {
		// A single resolve result for the HOME intent makes the package manager report another
		// package as the default home.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.other.launcher";
		ri.activityInfo.name = "com.other.launcher.Home";
		Intent homeIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setResolveInfosForIntent(homeIntent, Collections.singletonList(ri));
	}

	@Test
	public void settingsScreenOpensWithAllItsRows() {
		otherHome();
		setting s = open();
		ListView lv = s.findViewById(R.id.listView1);
		// Parallel arrays: `titled[i]` is a row position and `titles[i]` its expected title, so
		// both must keep the same length and order.
		int[] titled = {0, 1, 3, 4, 5, 6, 8, 10, 11, 12, 14, 16, 17, 18, 20, 22};
		int[] titles = {R.string.setlauncher, R.string.lockscreen, R.string.enabledphone, R.string.answerCall,
				R.string.telselect, R.string.setupsound, R.string.locationsetup, R.string.windowstype,
				R.string.selectprogram, R.string.setshowformat, R.string.baoshi, R.string.version, R.string.share,
				R.string.cache, R.string.info_name, R.string.exitsystem};
		// Sixteen titled rows plus eight separators give the 24 adapter entries.
		assertEquals(24, lv.getAdapter().getCount());
		for (int i = 0; i < titled.length; i++)
			assertTrue(text(row(s, titled[i]), R.id.textView1).startsWith(s.getString(titles[i])));
		// Separator rows are the ones with view type 0.
		for (int sep : new int[] {2, 7, 9, 13, 15, 19, 21, 23})
			assertEquals(0, lv.getAdapter().getItemViewType(sep));
		// states and remarks read from the setup table
		assertEquals("壁纸背景", text(row(s, 10), R.id.textView2));
		// The chime row lists the enabled hours in order, beginning with hour 6.
		assertTrue(text(row(s, 14), R.id.textView2).startsWith("6点 7点 "));
		// An empty cache directory shows the size with no unit prefix.
		assertEquals("0B", text(row(s, 18), R.id.textView2));
		assertEquals("1", setup.getsetupinfo(9));
		// Slot 9 holds "1", yet the switch shows off because the overlay permission is absent.
		assertFalse(on(s, 1)); // no overlay permission: shown off
		assertEquals(View.VISIBLE, row(s, 1).findViewById(R.id.newflag).getVisibility());
	}

	@Test
	public void rowsOpenTheirScreens() {
		setting s = open();
		// Each pair is a row position and the activity a click on it must start.
		Object[][] rows = {{5, Telselect.class}, {6, Setupsound.class}, {8, LocationSetup.class},
				{10, Setupwindowstype.class}, {11, ProgramList.class}, {12, Fontsize.class},
				{14, Baoshisetup.class}, {16, Update.class}, {17, Share.class}, {20, Information.class}};
		for (Object[] r : rows) {
			click(s, (Integer) r[0]);
			// `getNextStartedActivity` removes the intent from the queue, so each click must start
			// exactly one activity.
			Intent started = shadowOf(s).getNextStartedActivity();
			assertEquals(new ComponentName(s, (Class<?>) r[1]), started.getComponent());
		}
		// An empty queue proves no click started a second screen.
		assertNull(shadowOf(s).getNextStartedActivity());
		click(s, 1); // switch rows act only through their buttons
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void switchesSaveTheirSlots() {
		// With the overlay and phone permissions already granted, each switch saves its slot at
		// once without any prompt.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
		// Slot 9 is set to "0" first so the toggle below has to turn it on.
		setup.savesetupinfo("0", 9);
		setting s = open();
		toggle(s, 1);
		assertEquals("1", setup.getsetupinfo(9));
		assertTrue(on(s, 1));
		toggle(s, 3);
		assertEquals("1", setup.getsetupinfo(1));
		toggle(s, 4);
		assertEquals("1", setup.getsetupinfo(5));
		toggle(s, 4);
		assertEquals("0", setup.getsetupinfo(5));
		assertFalse(on(s, 4));
		// Without `otherHome` the app counts as the default home, so this switch starts in the on
		// state.
		toggle(s, 0); // this app is home, the switch turns home mode off
		assertEquals("0", setup.getsetupinfo(17));
		toggle(s, 0);
		// The on value written to slot 17 is "2", not "1".
		assertEquals("2", setup.getsetupinfo(17));
	}

	@Test
	public void switchWithoutOverlayPermissionGoesThroughTheSystemScreen() {
		setup.savesetupinfo("0", 9);
		setting s = open();
		// Without the overlay permission the toggle opens a confirmation box first and leaves slot
		// 9 at "0".
		toggle(s, 1);
		Intent box = shadowOf(s).getNextStartedActivity();
		assertEquals(new ComponentName(s, Messagebox.class), box.getComponent());
		assertEquals("0", setup.getsetupinfo(9));
		// Answering the box with code 8 sends the user to the system overlay permission screen.
		shadowOf(s).receiveResult(box, 8, new Intent());
		Intent overlay = shadowOf(s).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(s).receiveResult(overlay, Activity.RESULT_CANCELED, null);
		// Advances the looper clock by 500 ms so delayed work posted when the result arrives has
		// run before the slot is read.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("1", setup.getsetupinfo(9));
		assertTrue(on(s, 1));
	}

	@Test
	public void homeModeStaysOffWhenTheOverlayIsRefused() {
		otherHome();
		setting s = open();
		// The comment's default of "2" for slot 17 still shows as off while another package is
		// home and there is no overlay permission.
		assertFalse(on(s, 0)); // slot 17 defaults to "2", shown off without the overlay
		toggle(s, 0);
		Intent box = shadowOf(s).getNextStartedActivity();
		// This switch's confirmation box answers with code 11.
		shadowOf(s).receiveResult(box, 11, new Intent());
		Intent overlay = shadowOf(s).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		shadowOf(s).receiveResult(overlay, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		// The permission is still missing after the return, so slot 17 is written "0".
		assertEquals("0", setup.getsetupinfo(17));
		assertFalse(on(s, 0));
	}

	@Test
	public void numberAccessAsksForPhonePermissions() {
		ShadowSettings.setCanDrawOverlays(true);
		setting s = open();
		toggle(s, 3);
		// The number-access switch asks for phone permissions with request code 50 and leaves slot
		// 1 empty until they are granted.
		ShadowActivity.PermissionsRequest req = shadowOf(s).getLastRequestedPermission();
		assertEquals(50, req.requestCode);
		assertEquals("", setup.getsetupinfo(1));
		// denied for good: the app-details screen is offered
		s.onRequestPermissionsResult(50, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		Intent box = shadowOf(s).getNextStartedActivity();
		// The confirmation box carries the request code back as its `resultCode` extra.
		assertEquals(50, box.getIntExtra("resultCode", 0));
		shadowOf(s).receiveResult(box, 50, new Intent());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
		// Both results are `PERMISSION_GRANTED`, which is 0, so the slot is saved as "1" and the
		// switch shows on.
		s.onRequestPermissionsResult(50, req.requestedPermissions, new int[] {0, 0});
		assertEquals("1", setup.getsetupinfo(1));
		assertTrue(on(s, 3));
	}

	@Test
	public void exitRowClosesTheLauncherAfterTheConfirmation() {
		otherHome();
		setting s = open();
		// The exit row exists only while another package is the default home, which is why
		// `otherHome` runs first.
		click(s, 22);
		Intent box = shadowOf(s).getNextStartedActivity();
		assertEquals(s.getString(R.string.presskeyagaintoexit), box.getStringExtra("messagetxt"));
		assertFalse(home.isFinishing());
		// The code 20001 means "no", so nothing finishes.
		shadowOf(s).receiveResult(box, 20001, new Intent()); // "no"
		assertFalse(home.isFinishing());
		// Code 5 accepts the confirmation, and the settings screen then finishes the host activity
		// from `setUp`.
		shadowOf(s).receiveResult(box, 5, new Intent());
		assertTrue(home.isFinishing());
	}

	private static void writeFile(File f, int bytes) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Only the size matters, so the file is filled with zero bytes.
			out.write(new byte[bytes]);
		}
	}

	@Test
	public void cacheSizeShownAndCleared() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// The file sits inside a subdirectory, so the size count has to walk nested directories.
		writeFile(new File(cache, "img/a.jpg"), 2 * 1024 * 1024);
		writeFile(new File(cache, "b.tmp"), 512 * 1024);
		setting s = open();
		// 2 MiB plus 512 KiB makes 2,621,440 bytes, shown as "2.5MB" with one decimal on a 1024
		// base.
		assertEquals("2.5MB " + s.getString(R.string.clicktoclear), text(row(s, 18), R.id.textView2));
		click(s, 18);
		idle();
		assertEquals(s.getString(R.string.clearcacheok), text(row(s, 18), R.id.textView2));
		// Clearing removes the subdirectory too, not only the top-level files.
		assertEquals(0, cache.list().length);
	}

	@Test
	public void smallCacheIsNotCleared() throws Exception {
		File small = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.tmp");
		writeFile(small, 1536);
		setting s = open();
		// 1536 bytes shows as "1.5KB"; at this size the row reports nothing to clear.
		assertEquals("1.5KB " + s.getString(R.string.nocache), text(row(s, 18), R.id.textView2));
		click(s, 18);
		idle();
		// A click at this size leaves the file in place.
		assertTrue(small.exists());
	}

	@Test
	public void homeStyleSavedAndShownOnReturn() {
		setting s = open();
		click(s, 10);
		Intent i = shadowOf(s).getNextStartedActivity();
		// The style screen is built from the very intent settings started.
		Setupwindowstype w = Robolectric.buildActivity(Setupwindowstype.class, i).setup().get();
		assertTrue(((RadioButton) w.findViewById(R.id.radio0)).isChecked());
		assertEquals(View.GONE, w.findViewById(R.id.colorlayout).getVisibility());
		// The flag is cleared first so the later assertion proves the colour click set it.
		StaticValue.setwindowstypechange(0);
		// Choosing the third style saves "2" in slot 6, clears the first radio, shows the colour
		// choices and hides the background choices.
		w.findViewById(R.id.radio2).performClick();
		assertEquals("2", setup.getsetupinfo(6));
		assertFalse(((RadioButton) w.findViewById(R.id.radio0)).isChecked());
		assertEquals(View.VISIBLE, w.findViewById(R.id.colorlayout).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.backlayout).getVisibility());
		w.findViewById(R.id.colorbtn5).performClick();
		// The fifth colour button stores "5" in slot 14.
		assertEquals("5", setup.getsetupinfo(14));
		assertEquals(1, StaticValue.getwindowstypechange()); // the home screen redraws on its return
		// Returning a result makes settings rebind, so row 10 shows the new style's remark.
		shadowOf(s).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertEquals("大格子", text(row(s, 10), R.id.textView2));
		// Built without an intent, the screen reads the saved slot 6 and checks the third style.
		Setupwindowstype again = Robolectric.buildActivity(Setupwindowstype.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.radio2)).isChecked());
	}

	@Test
	public void pickedPictureBecomesTheWallpaper() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 640x960 PNG on disk is the picture the fake media provider points to.
			Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		rows.addRow(new Object[] {png.getPath()});
		// Any query to the "media" authority gets the single-row cursor whose DATA column is the
		// PNG's path, whatever URI or selection is passed.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		Setupwindowstype w = Robolectric.buildActivity(Setupwindowstype.class).setup().get();
		w.findViewById(R.id.button).performClick(); // the phone's wallpaper: no storage permission yet
		// The wallpaper button first asks for storage permission with request code 10.
		assertEquals(10, shadowOf(w).getLastRequestedPermission().requestCode);
		// The phone's wallpaper is supplied through this static field, here as an 800x1000 bitmap.
		Wallpaper.wallpaper = new BitmapDrawable(w.getResources(), Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		w.onRequestPermissionsResult(10, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {0});
		File saved = new File(StaticValue.getphotodir(), "screenimgae.jpg");
		assertTrue(saved.exists());
		// The saved wallpaper is scaled to the screen width before it is shown.
		assertEquals(globalClass.screenwidth, ((BitmapDrawable) ((ImageView) w.findViewById(R.id.backimage)).getDrawable()).getBitmap().getWidth());
		// Deleting the file lets the pick path below prove that it writes the file again.
		saved.delete();
		w.findViewById(R.id.button1).performClick(); // a picture of the user's
		Intent pick = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The item id in the URI does not matter, since the provider returns the same row for any
		// query.
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(new File(StaticValue.getphotodir(), "screenimgae.jpg").exists());
		assertNotNull(((ImageView) w.findViewById(R.id.backimage)).getDrawable());
	}

	@Test
	public void fontSizeAndClockFormat() {
		setting s = open();
		click(s, 12);
		Intent i = shadowOf(s).getNextStartedActivity();
		Fontsize f = Robolectric.buildActivity(Fontsize.class, i).setup().get();
		SeekBar bar = f.findViewById(R.id.seekBar1);
		// The font size starts at 20.
		assertEquals(20, bar.getProgress());
		bar.setProgress(47);
		// Progress 47 is snapped to 50, and the snapped value is what lands in slot 24.
		assertEquals(50, bar.getProgress());
		assertEquals("50", setup.getsetupinfo(24));
		// The preview text size follows `StaticValue.getfontsize(0)` within half a pixel.
		assertEquals(StaticValue.getfontsize(0), ((TextView) f.findViewById(R.id.textView1)).getTextSize(), 0.5);
		f.findViewById(R.id.radioButton2).performClick();
		assertEquals("1", setup.getsetupinfo(32));
		f.findViewById(R.id.radioButton1).performClick();
		assertEquals("0", setup.getsetupinfo(32));
		CheckBox back = f.findViewById(R.id.autoresultonbtn);
		// This option starts checked; unchecking it writes "0" to slot 43.
		assertTrue(back.isChecked());
		back.performClick();
		assertEquals("0", setup.getsetupinfo(43));
		f.findViewById(R.id.returnbtn).performClick();
		assertTrue(f.isFinishing());
		// With the font size changed, returning finishes with code 13.
		assertEquals(13, shadowOf(f).getResultCode());
		shadowOf(s).receiveResult(i, 13, shadowOf(f).getResultIntent());
		// Receiving code 13 makes settings finish itself.
		assertTrue(s.isFinishing()); // settings closes so the home screen redraws
	}

	@Test
	public void unchangedFontSizeLeavesSettingsOpen() {
		setting s = open();
		click(s, 12);
		Intent i = shadowOf(s).getNextStartedActivity();
		Fontsize f = Robolectric.buildActivity(Fontsize.class, i).setup().get();
		// Only the clock format is changed here, which on its own returns `RESULT_CANCELED`.
		f.findViewById(R.id.radioButton2).performClick();
		f.findViewById(R.id.returnbtn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
		shadowOf(s).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertFalse(s.isFinishing());
	}

	private static void installApp(String pkg, String label) {
		// Installs a package with a plain label and a Main activity carrying MAIN, LAUNCHER and
		// DEFAULT, so launcher queries list it.
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		spm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		spm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.addCategory(Intent.CATEGORY_DEFAULT);
		spm.addIntentFilterForActivity(main, launcher);
	}

	private static List<String> names(Activity a, int id) {
		ListView lv = a.findViewById(R.id.listView1);
		List<String> out = new ArrayList<>();
		// Every position is bound afresh and the text of view `id` is collected in adapter order.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(text(lv.getAdapter().getView(i, null, lv), id));
		return out;
	}

	private static int count(String sql) {
		// The DB instances only reach the table name; the statement runs as given and its row
		// count is returned once the cursor is closed.
		Cursor c = new DB().db_select(new DB().Table_programlist, sql);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void chooseTiles() {
		installApp("com.demo.radio", "收音机");
		installApp("com.demo.weather", "天气");
		ProgramList p = Robolectric.buildActivity(ProgramList.class).setup().get();
		// Runs every queued task, including ones posted while running, so the app list finishes
		// loading.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertEquals(View.GONE, p.findViewById(R.id.progressBar1).getVisibility());
		List<String> shown = names(p, R.id.appname);
		assertTrue(shown.containsAll(Arrays.asList("购物计算", "收音机", "天气")));
		// The built-in calculator entry plus the two installed apps make exactly three rows.
		assertEquals(3, shown.size());
		ListView lv = p.findViewById(R.id.listView1);
		CheckBox radio = lv.getAdapter().getView(shown.indexOf("收音机"), null, lv).findViewById(R.id.appname);
		// Checking an app inserts its programlist row and raises the change flag.
		radio.performClick();
		assertEquals(1, count("select * from programlist where packageName='com.demo.radio'"));
		assertTrue(StaticValue.getchangeprogramlist()); // the home pages follow
		((EditText) p.findViewById(R.id.searchtext)).setText("天");
		p.findViewById(R.id.searchbtn).performClick();
		// The search filters by the typed text, and only the second app's label matches it.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertEquals(Arrays.asList("天气"), names(p, R.id.appname));
		((EditText) p.findViewById(R.id.searchtext)).setText("");
		// Emptying the search field reloads the list without a button press, and checked apps come
		// first.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertEquals("收音机", names(p, R.id.appname).get(0)); // chosen ones first
		// "All" adds a row for every app and checks the built-in entry too.
		p.findViewById(R.id.button1).performClick(); // all
		assertEquals(1, count("select * from programlist where packageName='com.demo.weather'"));
		assertEquals(1, count("select * from programlist where packageName='jisuan' and checked='1'"));
		p.findViewById(R.id.button2).performClick(); // none
		// "None" deletes every non-fixed row and unchecks the fixed ones.
		assertEquals(0, count("select * from programlist where fixed!='1'"));
		assertEquals(0, count("select * from programlist where checked='1'"));
	}

	@Test
	public void appWithAStyledLauncherLabelIsListed() {
		installApp("com.demo.clock", "时钟");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.demo.clock";
		ri.activityInfo.name = "com.demo.clock.Main";
		// A styled label (a `SpannableString`, not a `String`) on the launcher resolve result must
		// still be read as plain text.
		ri.nonLocalizedLabel = new SpannableString("时钟");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		ProgramList p = Robolectric.buildActivity(ProgramList.class).setup().get();
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertEquals(View.GONE, p.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(names(p, R.id.appname).contains("时钟"));
	}

	@Test
	public void orderTilesWithTheUnsavedChangePrompt() {
		installApp("com.demo.radio", "收音机");
		DB db = new DB();
		String ins = "insert into programlist (packageName,appName,fixed,checked,canhide,sort) values (?,?,?,?,?,?)";
		// Seeded rows: sms and soscall are fixed and checked, jisuan is fixed but unchecked, and
		// the radio app is not fixed and has an empty appName.
		db.db_cmd(db.Table_programlist, ins, new String[] {"sms", "短信", "1", "1", "0", "9"});
		db.db_cmd(db.Table_programlist, ins, new String[] {"soscall", "紧急求救", "1", "1", "0", "8"});
		db.db_cmd(db.Table_programlist, ins, new String[] {"jisuan", "购物计算", "1", "0", "1", "7"});
		db.db_cmd(db.Table_programlist, ins, new String[] {"com.demo.radio", "", "0", "0", "1", "0"});
		Program_sort p = Robolectric.buildActivity(Program_sort.class).setup().get();
		// Rows appear in descending sort order, jisuan is left out, and the radio app shows its
		// installed label because its stored name is empty.
		assertEquals(Arrays.asList("短信", "紧急求救", "收音机"), names(p, R.id.name));
		ListView lv = p.findViewById(R.id.listView1);
		// Down on the first row swaps it with the second.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.downbtn).performClick();
		assertEquals(Arrays.asList("紧急求救", "短信", "收音机"), names(p, R.id.name));
		p.findViewById(R.id.returnbtn).performClick();
		// With an unsaved change, return asks first instead of finishing.
		assertFalse(p.isFinishing());
		Intent box = shadowOf(p).getNextStartedActivity();
		assertEquals(p.getString(R.string.savechange), box.getStringExtra("messagetxt"));
		// Code 20001 discards the change and finishes, so sms keeps sort 9.
		shadowOf(p).receiveResult(box, 20001, new Intent()); // don't save
		assertTrue(p.isFinishing());
		assertEquals(1, count("select * from programlist where packageName='sms' and sort=9"));

		p = Robolectric.buildActivity(Program_sort.class).setup().get();
		lv = p.findViewById(R.id.listView1);
		// Up on the third row swaps the radio app with soscall.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.upbtn).performClick();
		p.findViewById(R.id.returnbtn).performClick();
		// Code 20000 saves, and the screen returns result 1.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), 20000, new Intent()); // save
		assertEquals(1, shadowOf(p).getResultCode());
		// Saving renumbers sort by position: with three rows the second gets 2 and the last 1.
		assertEquals(1, count("select * from programlist where packageName='com.demo.radio' and sort=2"));
		assertEquals(1, count("select * from programlist where packageName='soscall' and sort=1"));
		assertEquals(Arrays.asList("短信", "收音机", "紧急求救"), names(Robolectric.buildActivity(Program_sort.class).setup().get(), R.id.name));
	}

	@Test
	public void systemMessagesListedReadAndDeleted() {
		// Three messages of types "1", "2" and "3"; the first two carry a phone number.
		globalClass.addinformation("1", "", "13800000001");
		globalClass.addinformation("2", "", "13900000002");
		globalClass.addinformation("3", "", "");
		setting s = open();
		assertEquals(View.VISIBLE, row(s, 20).findViewById(R.id.newflag).getVisibility());
		click(s, 20);
		// Opening the messages clears the new-message flag on row 20.
		assertEquals(View.GONE, row(s, 20).findViewById(R.id.newflag).getVisibility());
		Information inf = Robolectric.buildActivity(Information.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// Titles follow insertion order, one for each message type.
		assertEquals(Arrays.asList("来电识别", "位置请求", "自动拒接"), names(inf, R.id.titletext));
		ListView lv = inf.findViewById(R.id.listView1);
		View second = lv.getAdapter().getView(1, null, lv);
		assertEquals("13900000002" + inf.getString(R.string.locationfeifa), text(second, R.id.textView1));
		// After opening, no row has readyet=1, yet the second entry still shows its unread badge.
		assertEquals(View.VISIBLE, second.findViewById(R.id.counttext).getVisibility()); // unread at opening
		Cursor c = new DB().db_select(new DB().Table_information, "select * from information where readyet=1");
		assertEquals(0, c.getCount());
		c.close();
		// Deleting one entry rebinds the list without it.
		second.findViewById(R.id.delbtn).performClick();
		assertEquals(Arrays.asList("来电识别", "自动拒接"), names(inf, R.id.titletext));
		// Clearing empties the list, shows the no-messages view and hides the clear button.
		inf.findViewById(R.id.clearbtn).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, inf.findViewById(R.id.noinfo).getVisibility());
		assertEquals(View.GONE, inf.findViewById(R.id.clearbtn).getVisibility());
		// A new screen also lists nothing, so the clear reached the table.
		assertEquals(0, names(Robolectric.buildActivity(Information.class).setup().get(), R.id.titletext).size());
	}

	@Test
	public void chimeHoursSaved() {
		setting s = open();
		click(s, 14);
		Intent i = shadowOf(s).getNextStartedActivity();
		Baoshisetup b = Robolectric.buildActivity(Baoshisetup.class, i).setup().get();
		GridLayout hours = b.findViewById(R.id.hourlayout);
		// One checkbox for each hour, 0 to 23.
		assertEquals(24, hours.getChildCount());
		assertTrue(((CheckBox) hours.getChildAt(6)).isChecked());
		assertFalse(((CheckBox) hours.getChildAt(3)).isChecked());
		// Hour 3 was off and hour 22 was on, so these clicks turn 3 on and 22 off.
		hours.getChildAt(3).performClick();
		hours.getChildAt(22).performClick();
		// Slot 13 holds one character per hour, '1' when enabled: index 3 and indices 6 to 21 are
		// '1', and 22 and 23 are '0'.
		assertEquals("000100111111111111111100", setup.getsetupinfo(13));
		shadowOf(s).receiveResult(i, Activity.RESULT_CANCELED, null);
		String shown = text(row(s, 14), R.id.textView2);
		// The remark lists the enabled hours in order, here from 3 through 21.
		assertTrue(shown, shown.startsWith("3点 6点 ") && shown.endsWith("21点 "));
		CheckBox onoff = b.findViewById(R.id.baoshionoff);
		assertTrue(onoff.isChecked());
		onoff.performClick();
		assertEquals("0", setup.getsetupinfo(12));
		// Turning chimes off writes "0" to slot 12 and disables the hour boxes.
		assertFalse(hours.getChildAt(3).isEnabled());
		shadowOf(s).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertEquals(s.getString(R.string.disableuse), text(row(s, 14), R.id.textView2));
		b = Robolectric.buildActivity(Baoshisetup.class).setup().get();
		assertFalse(((CheckBox) b.findViewById(R.id.baoshionoff)).isChecked());
		// The hour string in slot 13 survives the switch being turned off.
		assertTrue(((CheckBox) ((GridLayout) b.findViewById(R.id.hourlayout)).getChildAt(3)).isChecked());
	}

	@Test
	public void homeModeHelpShowsItsStep() {
		// The help screen shows the text for the step passed in the "step" extra.
		Setexplain_launcherl e = Robolectric.buildActivity(Setexplain_launcherl.class, new Intent().putExtra("step", 1)).setup().get();
		assertEquals(e.getString(R.string.cleardefault), ((TextView) e.findViewById(R.id.textView1)).getText().toString());
		e.findViewById(R.id.button1).performClick();
		assertTrue(e.isFinishing());
	}
}
