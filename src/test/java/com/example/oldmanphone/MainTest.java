/*
 * Robolectric tests that take MainActivity through the agreement screen and then check its home
 * grid, clock panel, message badge, torch and app tiles. Each test starts from
 * TestSupport.freshDb. startAndAnswer builds MainActivity, takes the Agree intent it started,
 * clicks one button in a separately built Agree, then hands the result back and idles the main
 * looper. Setup slot 31 holds the answer. The tiles come from programlist rows and are read back
 * through the first grid page. Tests that add their own tiles agree first, insert the rows, and
 * then build a second MainActivity so the new rows are read when its grid is built.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Start and home screen: agreement, built-in tiles, torch, opening and removing tiles. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void freshStart() {
		// Runs before every test, so setup slots and programlist rows written by one test are not
		// seen by the next.
		TestSupport.freshDb();
	}

	/** Starts the launcher and answers the agreement with the given button. */
	static MainActivity startAndAnswer(int buttonId) {
		// Convenience overload for tests that do not need the controller later, for example to
		// pause, resume or destroy the activity.
		return startAndAnswer(Robolectric.buildActivity(MainActivity.class), buttonId);
	}

	/**
	 * Precondition: setup() on a launcher must start Agree, or the first assert fails. Returns the
	 * same MainActivity after the answer has been delivered and the looper run.
	 */
	static MainActivity startAndAnswer(ActivityController<MainActivity> controller, int buttonId) {
		MainActivity main = controller.setup().get();
		// getNextStartedActivity removes the intent from the queue, so later checks only see
		// activities started after the agreement.
		Intent agreeIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(Agree.class.getName(), agreeIntent.getComponent().getClassName());
		Agree agree = Robolectric.buildActivity(Agree.class, agreeIntent).setup().get();
		agree.findViewById(buttonId).performClick();
		assertTrue(agree.isFinishing());
		// Agree and MainActivity are built separately, so Agree's result code is passed back by
		// hand with no data intent.
		shadowOf(main).receiveResult(agreeIntent, shadowOf(agree).getResultCode(), null);
		// Runs the work posted after the result, such as building the grid and starting the
		// service, before the caller asserts.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Reads only the child views of the first gridView1 found, which is the first page. Tiles on
	 * later pages are not listed.
	 */
	static List<String> tileNames(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
		}
		return names;
	}

	@Test
	public void agreeingShowsTheBuiltInTiles() {
		MainActivity main = startAndAnswer(R.id.agreebtn);
		assertFalse(main.isFinishing());
		assertEquals("1", setup.getsetupinfo(31));
		// The first page shows four of the six fixed, checked rows listed below. The other two and
		// the add tile fall on the second page.
		assertEquals("[短信, 紧急求救, 位置, 放大镜]", tileNames(main).toString());
		Cursor c = new DB().db_select(new DB().Table_programlist, "select packageName from programlist where fixed='1' and checked='1' order by sort desc");
		List<String> rows = new ArrayList<String>();
		// Reads from the cursor's current row without moving to the first one, so this relies on
		// db_select returning a cursor already on its first row, as the count read near the end of
		// the file does too.
		for (; !c.isAfterLast(); c.moveToNext()) rows.add(c.getString(0));
		c.close();
		assertEquals("[sms, soscall, mylocation, Magnifying, sanyanggjbtn, jisuan]", rows.toString());
		// six tiles and the "add" tile need a second page, so the page dots show
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout1).getVisibility());
		// the phoneService is started
		assertEquals(phoneService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void clockPanelShowsTimeDateAndOpensTheAlmanac() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now 15 o'clock
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks a whole-hour GMT offset that makes the local hour 15, kept within -9..+12. For
		// example, at UTC hour 2 the offset 13 is over 12, so it becomes 13-24 = GMT-11, and 2-11
		// = -9 is 15 o'clock the day before. At UTC hour 20 it is GMT-5.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utcHour > 12 ? 15 - utcHour - 24 : 15 - utcHour)));
		try {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
			MainActivity main = startAndAnswer(c, R.id.agreebtn);
			TextView clock = (TextView) main.findViewById(R.id.digitalClock1);
			assertTrue(clock.getText().toString().startsWith("15:"));
			assertEquals("", ((TextView) main.findViewById(R.id.timename)).getText().toString());
			// Indexed by Calendar.DAY_OF_WEEK - 1, where Sunday is 1, so week7 is Sunday's label
			// and week1 Monday's.
			int[] weeks = {R.string.week7, R.string.week1, R.string.week2, R.string.week3, R.string.week4, R.string.week5, R.string.week6};
			assertEquals(main.getString(weeks[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]), ((TextView) main.findViewById(R.id.weektext)).getText().toString());
			// the 12-hour clock with the time-of-day name (slot 32)
			setup.savesetupinfo("1", 32);
			// Pausing and resuming makes the screen read slot 32 again. 15 o'clock is then shown
			// as 03 with the afternoon name.
			c.pause().resume();
			assertTrue(clock.getText().toString().startsWith("03:"));
			assertEquals("下午", ((TextView) main.findViewById(R.id.timename)).getText().toString());
			main.findViewById(R.id.timelayout).performClick();
			assertEquals(Huangli.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Restored in finally so the rest of the run keeps the original zone even if an assert
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void newSystemMessageMarksTheSettingsButton() {
		MainActivity main = startAndAnswer(R.id.agreebtn);
		assertEquals(View.GONE, main.findViewById(R.id.infotext).getVisibility());
		// No looper idle follows, so the badge and info text must already be set when
		// addinformation returns.
		globalClass.addinformation("2", "", "13800000000");
		assertEquals(View.VISIBLE, main.findViewById(R.id.settingcount).getVisibility());
		assertEquals("有新的系统消息", ((TextView) main.findViewById(R.id.infotext)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.infotext).getVisibility());
	}

	@Test
	public void eachBuiltInTileOpensItsScreen() {
		MainActivity main = startAndAnswer(R.id.agreebtn);
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewPager);
		List<String> opened = new ArrayList<String>();
		for (int p = 0; p < pager.getChildCount(); p++) {
			GridView grid = (GridView) pager.getChildAt(p).findViewById(R.id.gridView1);
			for (int i = 0; i < grid.getChildCount(); i++) {
				// Takes the started intent from the application's queue, which records starts from
				// any context. Tiles that start nothing add no entry.
				grid.performItemClick(grid.getChildAt(i), i, i);
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				// The news tile starts an implicit action with no component, so the action string
				// is recorded instead; that is why one entry has no leading dot.
				if (started != null) opened.add(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction());
			}
		}
		// Seven entries, in page order: the six fixed tiles, then the add tile that opens
		// ProgramList.
		assertEquals("[.Sms, .Sos, .myLocation, .Magnifying, news, .JisuanmainActivity, .ProgramList]", opened.toString());
		// the news action opens News
		assertEquals(News.class.getName(), main.getPackageManager().resolveActivity(new Intent("news"), 0).activityInfo.name);
	}

	@Test
	public void refusingTheAgreementClosesTheLauncher() {
		MainActivity main = startAndAnswer(R.id.disagreebtn);
		assertTrue(main.isFinishing());
		assertEquals("0", setup.getsetupinfo(31));
	}

	@Test
	public void torchTurnsOnAndOff() {
		Application app = RuntimeEnvironment.getApplication();
		// Reports a flash and grants the camera permission so a tap on the torch can open the
		// camera.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		MainActivity main = startAndAnswer(c, R.id.agreebtn);
		ImageView led = (ImageView) main.findViewById(R.id.led_image);
		main.findViewById(R.id.led_layout).performClick();
		assertEquals(R.drawable.torch, shadowOf(led.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.led_layout).performClick();
		assertEquals(R.drawable.torch_off, shadowOf(led.getDrawable()).getCreatedFromResId());
		// still lit when the launcher closes: the camera is given back
		main.findViewById(R.id.led_layout).performClick();
		// Reads the private camera field after the third tap has turned the torch back on.
		// Destroying the activity must then release that camera.
		Camera camera = ReflectionHelpers.getField(main, "camera");
		c.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	private static void addTile(String packageName) {
		// Adds a tile that is not fixed, can be hidden and is checked, with sort 100 and an empty
		// appName. The tests expect it in the first grid position.
		new DB().db_cmd(new DB().Table_programlist, "insert into programlist (packageName,appName,sort,fixed,canhide,checked) values (?,'',100,0,1,1)", new String[]{packageName});
	}

	private static Intent clickFirstTile(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void installedAppTileLaunchesTheApp() {
		startAndAnswer(R.id.agreebtn);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName cn = new ComponentName("com.other.app", "com.other.app.Main");
		PackageInfo pi = new PackageInfo();
		pi.packageName = cn.getPackageName();
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = cn.getPackageName();
		pi.applicationInfo.name = "Other";
		shadowOf(pm).installPackage(pi);
		shadowOf(pm).addActivityIfNotPresent(cn);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = cn.getPackageName();
		ri.activityInfo.name = cn.getClassName();
		// Registers the package, its activity and a resolve entry for the package's MAIN/LAUNCHER
		// intent. Tapping the tile must then start exactly this component.
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(cn.getPackageName()), ri);
		addTile(cn.getPackageName());

		// A second MainActivity is built so the new row is read when the grid is built. There is
		// no agreement step because the first instance already answered it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Intent started = clickFirstTile(main);
		assertEquals(cn, started.getComponent());
	}

	@Test
	public void goneAppTileIsOfferedForRemoval() {
		startAndAnswer(R.id.agreebtn);
		// This package is never installed, so the tile is labelled appnoexists.
		addTile("com.gone.app");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.appnoexists), tileNames(main).get(0));

		// Tapping a tile whose app is missing opens Messagebox instead of launching anything. OK
		// returns a result intent, and passing it back removes the row and rebuilds the grid.
		Intent box = clickFirstTile(main);
		assertEquals(Messagebox.class.getName(), box.getComponent().getClassName());
		Messagebox messagebox = Robolectric.buildActivity(Messagebox.class, box).setup().get();
		assertEquals(main.getString(R.string.runappfail), ((TextView) messagebox.findViewById(R.id.messagetxt)).getText().toString());
		messagebox.findViewById(R.id.okbtn).performClick();
		assertNotNull(shadowOf(messagebox).getResultIntent());
		shadowOf(main).receiveResult(box, shadowOf(messagebox).getResultCode(), shadowOf(messagebox).getResultIntent());
		ShadowLooper.idleMainLooper();

		Cursor c = new DB().db_select(new DB().Table_programlist, "select count(*) from programlist where packageName='com.gone.app'");
		assertEquals(0, c.getInt(0));
		c.close();
		// With the row gone, the first built-in tile moves back to position 0.
		assertEquals("短信", tileNames(main).get(0));
	}
}
