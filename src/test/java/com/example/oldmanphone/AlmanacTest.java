package com.example.oldmanphone;

import static com.example.oldmanphone.NewsTest.online;
import static com.example.oldmanphone.NewsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class AlmanacTest {
	@BeforeClass
	public static void server() throws Exception {
		StandinServer.start();
	}

	@Before
	public void fresh() {
		NewsTest.freshApp();
	}

	/** The next activity started for class c, skipping others. */
	static Intent started(Class<?> c) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Calendar day(int year, int month, int date) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, date);
		return c;
	}

	@Test
	public void lunarOnKnownDates() {
		assertEquals("闰二月初一", new Lunar(day(2023, 3, 22)).toString());
		assertEquals("癸卯", new Lunar(day(2023, 3, 22)).cyclical());
		assertEquals("腊月三十", new Lunar(day(2024, 2, 9)).toString());
		assertEquals("癸卯", new Lunar(day(2024, 2, 9)).cyclical());
		assertEquals("正月初一", new Lunar(day(2024, 2, 10)).toString());
		assertEquals("甲辰", new Lunar(day(2024, 2, 10)).cyclical());
		assertEquals("四月初十", new Lunar(day(2024, 5, 17)).toString());
	}

	@Test
	public void homeClockShowsLunarDateAndOpensAlmanac() {
		// A home screen of an earlier test, never paused, leaves the clock's minute set.
		ReflectionHelpers.setStaticField(Desktoplist.class, "currminute", -1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Calendar now = Calendar.getInstance();
		assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日  " + new Lunar(now), text(main, R.id.datetext1));
		main.findViewById(R.id.timelayout).performClick();
		Intent open = started(Huangli.class);
		assertEquals(text(main, R.id.weektext), open.getStringExtra("week"));
	}

	@Test
	public void todaysAlmanacFetchedThenReadFromCache() throws Exception {
		Huangli h = Robolectric.buildActivity(Huangli.class).setup().get();
		waitFor(() -> text(h, R.id.yinlitext).length() > 0);
		Lunar today = new Lunar(Calendar.getInstance());
		assertEquals(today.cyclical() + "年 " + today, text(h, R.id.yinlitext));
		assertTrue(text(h, R.id.yitext).startsWith(h.getString(R.string.yi)) && text(h, R.id.jitext).length() > 3);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), setup.getsetupinfo(10));

		online(false);
		Huangli again = Robolectric.buildActivity(Huangli.class).setup().get();
		for (int id : new int[] {R.id.yinlitext, R.id.yitext, R.id.jitext, R.id.congshatext, R.id.baijitext, R.id.datetext, R.id.weektext})
			assertEquals(text(h, id), text(again, id));
		assertNull(started(Messagebox.class));
	}

	@Test
	public void offlineAlmanacSaysSo() {
		Robolectric.buildActivity(MainActivity.class).setup();
		online(false);
		Huangli h = Robolectric.buildActivity(Huangli.class).setup().get();
		assertEquals(h.getString(R.string.openhuanglifail), started(Messagebox.class).getStringExtra("messagetxt"));
	}

	@Test
	public void anotherDayPickedInSeldate() throws Exception {
		Huangli h = Robolectric.buildActivity(Huangli.class).setup().get();
		waitFor(() -> text(h, R.id.yinlitext).length() > 0);
		h.findViewById(R.id.seldatebtn).performClick();
		Intent pick = started(Seldate.class);
		Seldate s = Robolectric.buildActivity(Seldate.class, pick).setup().get();
		GridView grid = s.findViewById(R.id.gridView1);
		assertEquals(34, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.textView3).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.textView3).getVisibility());
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 6);
		TextView lunar = grid.getAdapter().getView(10, null, grid).findViewById(R.id.textView2);
		assertEquals(new Lunar(later).toString(), lunar.getText().toString());

		grid.performItemClick(null, 10, 10);
		assertEquals(1, shadowOf(s).getResultCode());
		shadowOf(h).receiveResult(pick, 1, shadowOf(s).getResultIntent());
		waitFor(() -> text(h, R.id.datetext).equals(String.valueOf(later.get(Calendar.DATE))));
		assertEquals(new Lunar(later).cyclical() + "年 " + new Lunar(later), text(h, R.id.yinlitext));
		assertEquals(later.get(Calendar.YEAR) + "年" + String.format("%02d", later.get(Calendar.MONTH) + 1) + "月", text(h, R.id.navigationTitle));
	}

	@Test
	public void almanacReadAloudWhenChineseSpeechIsThere() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The host's part: the speech engine connects and says it is ready.
		TestSupport.speechEngineReady();
		Huangli h = Robolectric.buildActivity(Huangli.class).setup().get();
		View sound = h.findViewById(R.id.soundbtn);
		waitFor(() -> sound.getVisibility() == View.VISIBLE);
		sound.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		String said = shadowOf(ttsClass.tts).getLastSpokenText();
		assertTrue(said, said.contains(text(h, R.id.yinlitext)) && said.contains(text(h, R.id.yitext)));
	}
}
