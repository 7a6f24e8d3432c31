package com.example.oldmanphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import host.CallLogProvider;
import host.ContactsProvider;
import service.CoreService;

/** phoneService, MyReceiver and CoreService, with Robolectric's telephony, window, alarm and speech shadows as the host. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private Application app;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void startService() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.freshDb();
		globalClass.systeminit(Robolectric.buildActivity(TopnullActivity.class).create().get());
		// The host: overlays allowed, every clip playable for half a second.
		ShadowSettings.setCanDrawOverlays(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
		Robolectric.buildService(phoneService.class).create().startCommand(0, 1);
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		StaticValue.setscreenoff(false);
		StaticValue.setSuperTtsChina(false);
		ShadowMediaPlayer.setCreateListener(null);
	}

	private View overlay(int id) {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(id) != null) return v;
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String nextStartedActivity() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** The wall clock moves to hour:minute of today (the default time zone shifts to match). */
	private static void clockAt(int hour, int minute) {
		long offset = (hour * 3600000L + minute * 60000L - System.currentTimeMillis() % 86400000L) % 86400000L;
		if (offset > 43200000L) offset -= 86400000L;
		if (offset < -43200000L) offset += 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	/**
	 * Chinese speech is there: MainActivity's ttsinit, then the engine binds (Robolectric's engine never
	 * does, so its connection is set as binding would) and reports success.
	 */
	private void speechReady() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		new ttsClass().ttsinit(app, "", 0f);
		TestSupport.speechEngineReady();
	}

	/** Fires the pending chime alarm (phoneService's first one, then the hourly ones). */
	private ShadowAlarmManager fireChimeAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		return alarms;
	}

	private void contact(String name, String number, Bitmap photo) {
		long raw = TestSupport.contact(name, number);
		if (photo != null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, png);
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			v.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			v.put(Photo.PHOTO, png.toByteArray());
			app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}

	private TelephonyManager phone() {
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The phone rings from number; the caller panel comes 2.5 s later. */
	private void ring(String number) {
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		idleFor(2500);
	}

	private void hangUp() {
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/** A call from number rings out unanswered; the phone logs it as missed when it ends. */
	private void missedCall(String number, String name) {
		ring(number);
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	private static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	@Test
	public void screenOffShowsLockScreenThatSwipesAway() {
		setup.savesetupinfo("1", 9);
		setup.savesetupinfo("1", 43);
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		View lock = overlay(R.id.digitalClock1);
		assertEquals("上下滑动屏幕解锁", text(lock, R.id.textView1));
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertEquals("电量45%", text(lock, R.id.batterytext));
		// Slot 43: the app comes to the front 5 s later.
		idleFor(5000);
		assertEquals(TopnullActivity.class.getName(), nextStartedActivity());

		send(new Intent(Intent.ACTION_SCREEN_ON));
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), text(lock, R.id.digitalClock1));
		String[] week = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日  " + week[now.get(Calendar.DAY_OF_WEEK) - 1], text(lock, R.id.datetext1));
		assertEquals(new Lunar(now).cyclical() + "年 " + new Lunar(now), text(lock, R.id.weektext));

		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 600, 0));
		assertNull(overlay(R.id.digitalClock1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // an unreadable picture decodes to nothing, as on a phone
	public void lockScreenOverAnUnreadableCachedPictureStillSwipesAway() throws Exception {
		new FileOutputStream(StaticValue.getphotodir() + "/screenimgae.jpg").close(); // its save was cut short
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		View lock = overlay(R.id.digitalClock1);
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 600, 0));
		assertNull(overlay(R.id.digitalClock1));
	}

	@Test
	public void hourlyChimeSpeaksTheTimeAndRearmsForTheNextHour() throws Exception {
		setup.savesetupinfo("1", 12);
		setup.savesetupinfo("000000000000001100000000", 13);
		speechReady();
		clockAt(14, 0);
		fireChimeAlarm();
		clockAt(15, 0);
		ShadowAlarmManager alarms = fireChimeAlarm();
		idleFor(1000);
		assertEquals("现在时间、下午3点", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		long next = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertEquals(System.currentTimeMillis() + 3600000, next, 2000);
	}

	@Test
	public void hourlyChimeWithoutChineseSpeechPlaysTheClips() {
		setup.savesetupinfo("1", 12);
		setup.savesetupinfo("000000000000001100000000", 13);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		clockAt(14, 7);
		fireChimeAlarm();
		idleFor(10000);
		players.clear();
		clockAt(15, 7);
		fireChimeAlarm();
		idleFor(10000);
		List<Integer> clips = new ArrayList<>();
		for (ShadowMediaPlayer p : players) clips.add(p.getSourceResId());
		assertEquals(List.of(R.raw.ding, R.raw.nowtime, R.raw.sound10, R.raw.sound5, R.raw.dian, R.raw.sound0, R.raw.sound7, R.raw.minute), clips);
	}

	@Test
	public void homeKeyCountsDownThenBringsTheAppToFront() {
		setup.savesetupinfo("2", 17);
		send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		View lock = overlay(R.id.digitalClock1);
		assertEquals("5秒后回到桌面", text(lock, R.id.textView1));
		idleFor(1000);
		assertEquals("4秒后回到桌面", text(lock, R.id.textView1));
		idleFor(4500);
		assertNull(overlay(R.id.digitalClock1));
		assertEquals(TopnullActivity.class.getName(), nextStartedActivity());
		TopnullActivity top = Robolectric.buildActivity(TopnullActivity.class).setup().get();
		idleFor(200);
		assertTrue(top.isFinishing());
	}

	@Test
	public void bootOpensTheLauncher() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MainActivity.class.getName(), nextStartedActivity());
	}

	@Test
	public void adClickShowsReturnButtonAndAdOffRemovesIt() {
		send(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
		idleFor(2000);
		View back = overlay(R.id.imageButton);
		back.findViewById(R.id.imageButton).performClick();
		assertNull(overlay(R.id.imageButton));
		assertEquals(TopnullActivity.class.getName(), nextStartedActivity());
		// Closed within its 2 s delay, when the splash screen returns to MainActivity.
		send(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
		send(new Intent("com.example.oldmanphone.ACTION_ADoff"));
		idleFor(2000);
		assertNull(overlay(R.id.imageButton));
	}

	@Test
	public void incomingCallShowsTheCallerPanelAndSpeaksTheName() throws Exception {
		setup.savesetupinfo("1", 1);
		setup.savesetupinfo("1", 5);
		setup.savesetupinfo("1", 37);
		speechReady();
		contact("张三", "138 0013 8000", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		ring("13800138000");
		View panel = overlay(R.id.closebtn);
		assertEquals("张三", text(panel, R.id.name));
		assertEquals("13800138000", text(panel, R.id.phone));
		assertEquals(64, ((BitmapDrawable) ((ImageView) panel.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, panel.findViewById(R.id.textView1).getVisibility());
		idleFor(100);
		assertEquals("张三来电话了", spoken());
		hangUp();
		assertNull(overlay(R.id.closebtn));
	}

	@Test
	public void callerPanelIsRedForABlacklistedNumberAndOrangeForAnUnknownOne() throws Exception {
		setup.savesetupinfo("1", 1);
		setup.savesetupinfo("1", 37);
		speechReady();
		String table = "create table if not exists phoneblacklist(ID integer primary key,tel text)";
		new DB().db_cmd(table, "delete from phoneblacklist");
		new DB().db_cmd(table, "insert into phoneblacklist (tel) values (?)", new String[]{"13900000000"});

		ring("13900000000");
		View panel = overlay(R.id.closebtn);
		assertEquals("黑名单", text(panel, R.id.textView1));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.textView1).getVisibility());
		hangUp();

		ring("13700000000");
		panel = overlay(R.id.closebtn);
		assertEquals("谨慎接听", text(panel, R.id.textView1));
		idleFor(100);
		assertEquals("13700000000来电话了、谨慎接听", spoken());
		hangUp();
		new DB().db_cmd(table, "delete from phoneblacklist");
	}

	@Test
	public void missedCallShowsANoticeThatOpensTheMissedCalls() {
		contact("张三", "13800138000", null);
		missedCall("13800138000", "张三");
		View notice = overlay(R.id.messagetxt);
		assertTrue(text(notice, R.id.messagetxt).startsWith("未接来电 张三  (响铃"));
		assertEquals(globalClass.dateformatShow(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date())), text(notice, R.id.title));
		Cursor log = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NEW}, null, null, null);
		assertTrue(log.moveToFirst());
		assertEquals("0", log.getString(0)); // the call is marked as seen
		log.close();
		notice.findViewById(R.id.messagetxt).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Mainphone.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("notification"));
		assertNull(overlay(R.id.messagetxt));
	}

	@Test
	public void laterMissedCallsShowTheCountUntilClearedAndBlacklistedOnesNone() {
		missedCall("13800138000", null);
		missedCall("13700137000", null);
		View notice = overlay(R.id.messagetxt);
		assertEquals("2个未接来电", text(notice, R.id.messagetxt));
		notice.findViewById(R.id.clearbtn).performClick();
		assertNull(overlay(R.id.messagetxt));

		String table = "create table if not exists phoneblacklist(ID integer primary key,tel text)";
		new DB().db_cmd(table, "insert into phoneblacklist (tel) values (?)", new String[]{"13900000000"});
		missedCall("13900000000", null);
		assertNull(overlay(R.id.messagetxt));
		new DB().db_cmd(table, "delete from phoneblacklist");
		missedCall("13600136000", null);
		assertTrue(text(overlay(R.id.messagetxt), R.id.messagetxt).startsWith("未接来电 13600136000"));
		overlay(R.id.messagetxt).findViewById(R.id.clearbtn).performClick();
	}

	@Test
	public void mainActivityStartsTheWatchdogWhichRelaunchesTheAppWhenItsTaskIsGone() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent watchdog = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(CoreService.class.getName())) watchdog = i;
		}
		assertNotNull(watchdog);
		main.pause().stop().destroy();
		while (shadowOf(app).getNextStartedActivity() != null) { }
		Robolectric.buildService(CoreService.class, watchdog).create().startCommand(0, 1);

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(app, MainActivity.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		idleFor(3 * 60 * 1000);
		assertNull(nextStartedActivity());
		shadowOf(am).setTasks(Collections.emptyList());
		idleFor(3 * 60 * 1000);
		assertEquals(MainActivity.class.getName(), nextStartedActivity());
	}
}
