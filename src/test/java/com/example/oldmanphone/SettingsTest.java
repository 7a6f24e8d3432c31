package com.example.oldmanphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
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
	private Activity home;

	/** A fresh app DB in this test's files dir (DB keeps its connection in a static field). */
	static Activity freshApp() throws Exception {
		Field f = DB.class.getDeclaredField("db");
		f.setAccessible(true);
		SQLiteDatabase old = (SQLiteDatabase) f.get(null);
		if (old != null) old.close();
		f.set(null, null);
		StaticValue.setinfonums(0);
		StaticValue.setsystembusy(false);
		StaticValue.setchangeprogramlist(false);
		StaticValue.setwindowstypechange(0);
		StaticValue.setSuperTtsChina(false);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		globalClass.systeminit(home);
		return home;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		home = freshApp();
	}

	private setting open() {
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		idle();
		return s;
	}

	private static View row(Activity a, int pos) {
		ListView lv = a.findViewById(R.id.listView1);
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int pos) {
		ListView lv = a.findViewById(R.id.listView1);
		lv.performItemClick(row(a, pos), pos, pos);
	}

	private static void toggle(Activity a, int pos) {
		((ToggleButton) row(a, pos).findViewById(R.id.toggleButton1)).performClick();
	}

	private static boolean on(Activity a, int pos) {
		return ((ToggleButton) row(a, pos).findViewById(R.id.toggleButton1)).isChecked();
	}

	/** Makes another app the default home, so settings offers its exit row. */
	private static void otherHome() {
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
		int[] titled = {0, 1, 3, 4, 5, 6, 8, 10, 11, 12, 14, 16, 17, 18, 20, 22};
		int[] titles = {R.string.setlauncher, R.string.lockscreen, R.string.enabledphone, R.string.answerCall,
				R.string.telselect, R.string.setupsound, R.string.locationsetup, R.string.windowstype,
				R.string.selectprogram, R.string.setshowformat, R.string.baoshi, R.string.version, R.string.share,
				R.string.cache, R.string.info_name, R.string.exitsystem};
		assertEquals(24, lv.getAdapter().getCount());
		for (int i = 0; i < titled.length; i++)
			assertTrue(text(row(s, titled[i]), R.id.textView1).startsWith(s.getString(titles[i])));
		for (int sep : new int[] {2, 7, 9, 13, 15, 19, 21, 23})
			assertEquals(0, lv.getAdapter().getItemViewType(sep));
		// states and remarks read from the setup table
		assertEquals("壁纸背景", text(row(s, 10), R.id.textView2));
		assertTrue(text(row(s, 14), R.id.textView2).startsWith("6点 7点 "));
		assertEquals("0B", text(row(s, 18), R.id.textView2));
		assertEquals("1", setup.getsetupinfo(9));
		assertFalse(on(s, 1)); // no overlay permission: shown off
		assertEquals(View.VISIBLE, row(s, 1).findViewById(R.id.newflag).getVisibility());
	}

	@Test
	public void rowsOpenTheirScreens() {
		setting s = open();
		Object[][] rows = {{5, Telselect.class}, {6, Setupsound.class}, {8, LocationSetup.class},
				{10, Setupwindowstype.class}, {11, ProgramList.class}, {12, Fontsize.class},
				{14, Baoshisetup.class}, {16, Update.class}, {17, Share.class}, {20, Information.class}};
		for (Object[] r : rows) {
			click(s, (Integer) r[0]);
			Intent started = shadowOf(s).getNextStartedActivity();
			assertEquals(new ComponentName(s, (Class<?>) r[1]), started.getComponent());
		}
		assertNull(shadowOf(s).getNextStartedActivity());
		click(s, 1); // switch rows act only through their buttons
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void switchesSaveTheirSlots() {
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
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
		toggle(s, 0); // this app is home, the switch turns home mode off
		assertEquals("0", setup.getsetupinfo(17));
		toggle(s, 0);
		assertEquals("2", setup.getsetupinfo(17));
	}

	@Test
	public void switchWithoutOverlayPermissionGoesThroughTheSystemScreen() {
		setup.savesetupinfo("0", 9);
		setting s = open();
		toggle(s, 1);
		Intent box = shadowOf(s).getNextStartedActivity();
		assertEquals(new ComponentName(s, Messagebox.class), box.getComponent());
		assertEquals("0", setup.getsetupinfo(9));
		shadowOf(s).receiveResult(box, 8, new Intent());
		Intent overlay = shadowOf(s).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(s).receiveResult(overlay, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("1", setup.getsetupinfo(9));
		assertTrue(on(s, 1));
	}

	@Test
	public void numberAccessAsksForPhonePermissions() {
		ShadowSettings.setCanDrawOverlays(true);
		setting s = open();
		toggle(s, 3);
		ShadowActivity.PermissionsRequest req = shadowOf(s).getLastRequestedPermission();
		assertEquals(50, req.requestCode);
		assertEquals("", setup.getsetupinfo(1));
		// denied for good: the app-details screen is offered
		s.onRequestPermissionsResult(50, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		Intent box = shadowOf(s).getNextStartedActivity();
		assertEquals(50, box.getIntExtra("resultCode", 0));
		shadowOf(s).receiveResult(box, 50, new Intent());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
		s.onRequestPermissionsResult(50, req.requestedPermissions, new int[] {0, 0});
		assertEquals("1", setup.getsetupinfo(1));
		assertTrue(on(s, 3));
	}

	@Test
	public void exitRowClosesTheLauncherAfterTheConfirmation() {
		otherHome();
		setting s = open();
		click(s, 22);
		Intent box = shadowOf(s).getNextStartedActivity();
		assertEquals(s.getString(R.string.presskeyagaintoexit), box.getStringExtra("messagetxt"));
		assertFalse(home.isFinishing());
		shadowOf(s).receiveResult(box, 20001, new Intent()); // "no"
		assertFalse(home.isFinishing());
		shadowOf(s).receiveResult(box, 5, new Intent());
		assertTrue(home.isFinishing());
	}

	private static void writeFile(File f, int bytes) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
	}

	@Test
	public void cacheSizeShownAndCleared() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		writeFile(new File(cache, "img/a.jpg"), 2 * 1024 * 1024);
		writeFile(new File(cache, "b.tmp"), 512 * 1024);
		setting s = open();
		assertEquals("2.5MB " + s.getString(R.string.clicktoclear), text(row(s, 18), R.id.textView2));
		click(s, 18);
		idle();
		assertEquals(s.getString(R.string.clearcacheok), text(row(s, 18), R.id.textView2));
		assertEquals(0, cache.list().length);
	}

	@Test
	public void smallCacheIsNotCleared() throws Exception {
		File small = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.tmp");
		writeFile(small, 1536);
		setting s = open();
		assertEquals("1.5KB " + s.getString(R.string.nocache), text(row(s, 18), R.id.textView2));
		click(s, 18);
		idle();
		assertTrue(small.exists());
	}
}
