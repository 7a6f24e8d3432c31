/*
 * Drives the app's key-sound, speech and recording screens under Robolectric and checks what they
 * save, show, start and play. A recorder shadow stands in for the microphone. Tests set the voice
 * level through its static amplitude and reach the last started recorder through its static field.
 * setUp resets that state and collects every media player shadow, in creation order, into players.
 * Helpers write the settings rows (keyMode, recorded), read them back (selindex), fetch grid slots
 * and press the dial pad, while idleFor moves the main looper's clock so timed steps such as the
 * countdown and the digit read-out run.
 */
package com.example.oldmanphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Registering Microphone here makes every MediaRecorder created during these tests, by a screen or
 * by RecordManager, use the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Microphone.class)
public class SoundTest {
	/**
	 * The microphone: Robolectric's recorder shadow, with the level the user speaks at, and a stop
	 * that fails as a phone's does: in the error state, or before any audio has come in.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Static, so one value serves whichever recorder the app creates; setUp puts it back to 0,
		 * the silence level.
		 */
		static int amplitude;
		/**
		 * Set in start, so a test can fail or inspect the recorder the app made without holding a
		 * reference to it.
		 */
		static Microphone recorder; // the one started last
		@RealObject MediaRecorder real;
		/**
		 * Robolectric's uptime only moves when the looper is idled, so a stop with no idling since
		 * start sees this same value.
		 */
		private long started;
		/**
		 * Set by fail, so a later stop throws as a recorder in the error state does.
		 */
		private boolean failed;

		@Implementation
		protected int getMaxAmplitude() {
			return amplitude;
		}

		@Implementation
		protected void start() {
			super.start();
			started = SystemClock.uptimeMillis();
			recorder = this;
		}

		@Implementation
		protected void stop() {
			if (failed) throw new IllegalStateException();
			// Equal times mean no looper time passed since start, which stands for no audio having
			// arrived; the stop-right-after-start test relies on this throw.
			if (SystemClock.uptimeMillis() == started) throw new RuntimeException("stop failed.");
			super.stop();
		}

		/** The recorder reports an error while recording. */
		void fail() {
			failed = true;
			// Calls the listener the app registered, passing the real MediaRecorder as a device
			// would, so the app must have set an error listener before recording.
			getErrorListener().onError(real, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Filled by the create listener in setUp in creation order, so tests can count players and
	 * check the clip each one played; as an instance field it starts empty for each test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		SettingsTest.freshApp();
		// Statics outlive a test, so the microphone goes back to silence and any recorder or
		// playback left by an earlier test is stopped.
		Microphone.amplitude = 0;
		RecordManager.stopRecorder();
		RecordManager.stopPlay();
		// Cleared so a test that never calls speechEngine has no speech engine, which is how the
		// dial pad tests choose between speech and digit clips.
		ttsClass.tts = null;
		// Every media source reports 5000 ms of audio and no preparation delay, which fixes the
		// timing that the read-out test adds up.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Moves the main looper's clock ms forward and runs whatever falls due, standing in for wall
	 * time for posted and delayed work.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** What MainActivity does at start: brings up the speech engine. */
	private static void speechEngine(boolean chinese) {
		// Adding Chinese availability is what makes StaticValue.getSuperTtsChina report true in
		// the tests below; without it the engine is left null.
		if (chinese) ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		new ttsClass().ttsinit(RuntimeEnvironment.getApplication(), "", 0f);
		TestSupport.speechEngineReady();
	}

	private static int selindex() {
		DB db = new DB();
		Cursor c = db.db_select(db.Table_phonesound, "select selindex from phonesound");
		// Returns the mode when exactly one row exists, otherwise the negated row count: no rows
		// gives 0 and two rows give -2, so a duplicate insert fails the equality checks instead of
		// reading only the first row.
		int n = c.getCount() == 1 ? c.getInt(0) : -c.getCount();
		c.close();
		return n;
	}

	@Test
	public void keyModeSaved() {
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		// The click on settings entry 6 is expected to start the key-sound screen, and that
		// started intent builds Setupsound.
		SettingsTest.click(s, 6);
		Intent i = shadowOf(s).getNextStartedActivity();
		Setupsound u = Robolectric.buildActivity(Setupsound.class, i).setup().get();
		Button record = u.findViewById(R.id.button1);
		// The record button shows only in mode 2, as the clicks below check in both directions.
		assertEquals(View.INVISIBLE, record.getVisibility());
		u.findViewById(R.id.radio2).performClick();
		assertEquals(2, selindex());
		assertEquals(View.VISIBLE, record.getVisibility());
		record.performClick();
		assertEquals(new ComponentName(u, Configsound.class), shadowOf(u).getNextStartedActivity().getComponent());
		u.findViewById(R.id.radio1).performClick();
		assertEquals(1, selindex());
		assertEquals(View.INVISIBLE, record.getVisibility());
		// A fresh screen with no intent must read the saved mode back, so the last choice, 1,
		// shows checked.
		u = Robolectric.buildActivity(Setupsound.class).setup().get();
		assertTrue(((RadioButton) u.findViewById(R.id.radio1)).isChecked());
	}

	@Test
	public void speechSwitchesNeedChineseSpeech() {
		speechEngine(false);
		assertFalse(StaticValue.getSuperTtsChina());
		// Without Chinese speech the screen below disables both speech switches and shows
		// imageView.
		assertNull(ttsClass.tts);
		Setupsound u = Robolectric.buildActivity(Setupsound.class).setup().get();
		assertFalse(u.findViewById(R.id.ttscontact).isEnabled());
		assertFalse(u.findViewById(R.id.ttscometel).isEnabled());
		assertEquals(View.VISIBLE, u.findViewById(R.id.imageView).getVisibility());
	}

	@Test
	public void speechSwitchesSaved() {
		speechEngine(true);
		assertTrue(StaticValue.getSuperTtsChina());
		Setupsound u = Robolectric.buildActivity(Setupsound.class).setup().get();
		assertEquals(View.GONE, u.findViewById(R.id.imageView).getVisibility());
		CheckBox name = u.findViewById(R.id.ttscontact), call = u.findViewById(R.id.ttscometel);
		assertTrue(name.isChecked());
		name.performClick();
		assertEquals("0", setup.getsetupinfo(36));
		assertFalse(call.isChecked()); // no phone-state / call-log permission yet
		call.performClick();
		assertFalse(call.isChecked());
		assertEquals("", setup.getsetupinfo(37));
		// The call switch stays off and requests permissions; the answer passed next holds two
		// denials, one for each permission asked.
		String[] asked = shadowOf(u).getLastRequestedPermission().requestedPermissions;
		u.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		Intent box = shadowOf(u).getNextStartedActivity(); // denied for good: offers the app details
		// Result code 1 from the box is taken as going on, and the app details settings page
		// opens.
		shadowOf(u).receiveResult(box, 1, new Intent());
		Intent details = shadowOf(u).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked); // granted there
		// Coming back from that page with the permissions now granted turns the switch on; the two
		// clicks after it toggle the saved value to 0 and then to 1.
		shadowOf(u).receiveResult(details, Activity.RESULT_CANCELED, null);
		assertTrue(call.isChecked());
		call.performClick();
		assertEquals("0", setup.getsetupinfo(37));
		call.performClick();
		assertEquals("1", setup.getsetupinfo(37));
		assertTrue(call.isChecked());
	}

	/**
	 * Asks the adapter for item n's view with no view to reuse, so each call reflects the
	 * adapter's current state; that is how the recording test sees the buttons change after the
	 * result.
	 */
	private static View slot(Activity a, int n) {
		GridView g = a.findViewById(R.id.gridView1);
		return g.getAdapter().getView(n, null, g);
	}

	private static Button button(Activity a, int n, int id) {
		return slot(a, n).findViewById(id);
	}

	@Test
	public void recordingAKeySound() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Configsound c = Robolectric.buildActivity(Configsound.class).setup().get();
		// Ten grid slots, one per key; slot 5 has no recording yet, so its play button is hidden
		// and the other button reads Recorder.
		assertEquals(10, ((GridView) c.findViewById(R.id.gridView1)).getAdapter().getCount());
		assertEquals(View.GONE, button(c, 5, R.id.button1).getVisibility());
		assertEquals(c.getString(R.string.Recorder), button(c, 5, R.id.button2).getText().toString());
		button(c, 5, R.id.button2).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		// Slot n records into soundfile n .amr, the name handed on to Record.
		assertEquals("soundfile5.amr", i.getStringExtra("soundfile"));
		Record r = Robolectric.buildActivity(Record.class, i).setup().get();
		TextView count = r.findViewById(R.id.textView1);
		// Countdown: 3 at start and 2 after one second; the microphone view shows at 3.1 s while
		// the recorder has not started yet, and it is running by 3.4 s.
		assertEquals("3", count.getText().toString());
		idleFor(1000);
		assertEquals("2", count.getText().toString());
		idleFor(2100);
		assertEquals(View.VISIBLE, r.findViewById(R.id.layouthuatong).getVisibility());
		assertFalse(RecordManager.Recording);
		Microphone.amplitude = 6000;
		idleFor(300);
		assertTrue(RecordManager.Recording);
		// The shadow recorder writes no audio, so the test fills the temporary file itself while
		// recording runs.
		File tmp = new File(StaticValue.getsounddir(), "soundtmp.amr");
		try (FileOutputStream out = new FileOutputStream(tmp)) { // what the microphone records
			out.write("#!AMR\n voice".getBytes());
		}
		idleFor(1500);
		// With amplitude 6000 the level bar is expected to be 40 pixels tall, read 1.5 s into the
		// voice.
		assertEquals(40, r.findViewById(R.id.volume).getLayoutParams().height); // the level bar
		Microphone.amplitude = 0; // the user stops speaking
		// Within 400 ms of silence the recording ends; the screen then finishes with result 1 and
		// the success message.
		idleFor(400);
		assertFalse(RecordManager.Recording);
		assertTrue(r.isFinishing());
		assertEquals(1, shadowOf(r).getResultCode());
		assertEquals(r.getString(R.string.recorderok), shadowOf(r).getNextStartedActivity().getStringExtra("messagetxt"));
		// Equal lengths show that the temporary recording became the key's file without change in
		// size.
		assertEquals(tmp.length(), new File(StaticValue.getsounddir(), "soundfile5.amr").length());
		DB db = new DB();
		Cursor cur = db.db_select(db.Table_sound, "select playstarttime from sound where filename='soundfile5.amr'");
		assertEquals(1, cur.getCount());
		assertEquals(0, cur.getInt(0)); // the voice was heard from the start
		cur.close();
		// Handing Record's result back to the grid, as the system would, makes slot 5 show its
		// play button and the re-record label.
		shadowOf(c).receiveResult(i, 1, shadowOf(r).getResultIntent());
		assertEquals(View.VISIBLE, button(c, 5, R.id.button1).getVisibility());
		assertEquals(c.getString(R.string.resetRecorder), button(c, 5, R.id.button2).getText().toString());
	}

	@Test
	public void silenceRecordsNothing() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Record r = Robolectric.buildActivity(Record.class, new Intent().putExtra("soundfile", "soundfile1.amr")).setup().get();
		// By 3.5 s the recorder runs even though the level has stayed 0.
		idleFor(3500);
		assertTrue(RecordManager.Recording);
		// Record times its 10 s limit by the wall clock
		for (int i = 0; i < 60 && RecordManager.Recording; i++) {
			// Up to 60 rounds of 200 ms real sleep plus 200 ms of looper time, 12 s of each, leave
			// room past the 10 s limit; the loop ends as soon as recording stops.
			Thread.sleep(200);
			idleFor(200);
		}
		assertFalse(RecordManager.Recording);
		assertTrue(r.isFinishing());
		assertEquals(r.getString(R.string.nosound), shadowOf(r).getNextStartedActivity().getStringExtra("messagetxt"));
		// With no voice, the key's file is never written.
		assertFalse(new File(StaticValue.getsounddir(), "soundfile1.amr").exists());
	}

	@Test
	public void stopRightAfterTheStartReleasesTheMicrophone() {
		RecordManager.startRecorder(null);
		assertTrue(RecordManager.Recording);
		RecordManager.stopRecorder(); // stop fails: nothing has come in yet
		// Even when stop throws, the recorder has to end released so the microphone is free again.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.recorder.getState());
	}

	@Test
	public void aRecorderErrorEndsTheRecordingWithAMessage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Record r = Robolectric.buildActivity(Record.class, new Intent().putExtra("soundfile", "soundfile1.amr")).setup().get();
		idleFor(3500);
		// The error comes after the recorder started at 3.5 s; the recorder must be released at
		// once, and the screen finishes with the failure message after the next looper pass.
		Microphone.recorder.fail();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.recorder.getState());
		idleFor(100);
		assertTrue(r.isFinishing());
		assertEquals(r.getString(R.string.recorderfail), shadowOf(r).getNextStartedActivity().getStringExtra("messagetxt"));
	}

	@Test
	public void recordingAsksForTheMicrophone() {
		Record r = Robolectric.buildActivity(Record.class, new Intent().putExtra("soundfile", "soundfile1.amr")).setup().get();
		// Without RECORD_AUDIO granted, the countdown ends in a permission request instead of a
		// recording.
		idleFor(4000);
		assertFalse(RecordManager.Recording);
		String[] asked = shadowOf(r).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
		// A denial on request code 10 leads to a box, and that box's result 20001 closes the
		// screen.
		r.onRequestPermissionsResult(10, asked, new int[] {PackageManager.PERMISSION_DENIED});
		Intent box = shadowOf(r).getNextStartedActivity();
		shadowOf(r).receiveResult(box, 20001, new Intent());
		assertTrue(r.isFinishing());
	}

	/** A recording of key n made earlier, heard from start ms. */
	private static void recorded(int n, int start) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(StaticValue.getsounddir(), "soundfile" + n + ".amr"))) {
			out.write("#!AMR\n".getBytes());
		}
		DB db = new DB();
		db.db_cmd(db.Table_sound, "insert into sound (filename,playstarttime) values (?,?)", new String[] {"soundfile" + n + ".amr", "" + start});
	}

	@Test
	public void recordingPlayedBack() throws Exception {
		recorded(7, 1500);
		Configsound c = Robolectric.buildActivity(Configsound.class).setup().get();
		button(c, 7, R.id.button1).performClick();
		// Playback starts at 1500 - 600 = 900 ms, and the upper bound of 950 leaves room for the
		// position to advance while the looper runs 10 ms.
		idleFor(10);
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		int at = players.get(0).getCurrentPositionRaw();
		assertTrue("" + at, at >= 900 && at < 950); // from 600 ms before the voice
	}

	@Test
	public void reRecordingAfterTheConfirmation() throws Exception {
		recorded(3, 0);
		Configsound c = Robolectric.buildActivity(Configsound.class).setup().get();
		// For a key that already has a recording, the record button asks for confirmation first.
		button(c, 3, R.id.button2).performClick();
		Intent box = shadowOf(c).getNextStartedActivity();
		assertEquals(new ComponentName(c, Messagebox.class), box.getComponent());
		shadowOf(c).receiveResult(box, 20001, new Intent()); // no
		// After no, nothing starts; after yes, Record opens for the same file.
		assertNull(shadowOf(c).getNextStartedActivity());
		shadowOf(c).receiveResult(box, 20000, new Intent()); // yes
		Intent rec = shadowOf(c).getNextStartedActivity();
		assertEquals(new ComponentName(c, Record.class), rec.getComponent());
		assertEquals("soundfile3.amr", rec.getStringExtra("soundfile"));
	}

	/** The dial pad of the phone screen, pressing key "5". */
	private static void pressFive() {
		// Hosts the PhoneNumber fragment in a bare activity and commits it at once, so its views
		// can be found right away.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PhoneNumber()).commitNow();
		GridView pad = host.findViewById(R.id.gridView1);
		// Position 4 of the pad is the fifth key, 5, as the number field check confirms; the 10 ms
		// idle lets work posted by the click run.
		pad.performItemClick(pad.getAdapter().getView(4, null, pad), 4, 4);
		idleFor(10);
		assertEquals("5", ((TextView) host.findViewById(R.id.phonenumbertext)).getText().toString());
	}

	private static void keyMode(int mode) {
		DB db = new DB();
		// Inserts instead of updating, so it suits a table with no row yet; a test that needs
		// another mode afterwards updates the row.
		db.db_cmd(db.Table_phonesound, "insert into phonesound (selindex) values (?)", new String[] {"" + mode});
	}

	/** A number read out from the digit clips: each plays to its end, the next 400 ms later. */
	@Test
	public void numbersReadOutDigitAfterDigit() {
		// "25" starts one player at once; with 5000 ms clips and a 400 ms gap it ends at 5000 +
		// 400 + 5000 = 10400 ms, inside the 11000 ms idled. "1.5" then starts its first player at
		// once, making 3, and its three clips take 3 × 5000 + 2 × 400 = 15800 ms, inside 20000;
		// the point plays R.raw.dian.
		RecordManager.playnumber(RuntimeEnvironment.getApplication(), "25");
		assertEquals(1, players.size());
		idleFor(11000);
		Playsound.playnumber(RuntimeEnvironment.getApplication(), "1.5");
		assertEquals(3, players.size());
		idleFor(20000);
		List<Integer> clips = new ArrayList<>();
		for (ShadowMediaPlayer p : players) clips.add(p.getSourceResId());
		assertEquals(List.of(R.raw.sound2, R.raw.sound5, R.raw.sound1, R.raw.dian, R.raw.sound5), clips);
	}

	@Test
	public void dialPadSpeaksTheKey() {
		speechEngine(true);
		pressFive();
		// With Chinese speech ready, the key is spoken and not played.
		assertEquals("5", shadowOf(ttsClass.tts).getLastSpokenText());
	}

	@Test
	public void dialPadPlaysTheDigitSoundWithoutChineseSpeech() {
		// There is no speech engine here, so the key plays its digit clip.
		pressFive();
		assertEquals(1, players.size());
		assertEquals(R.raw.sound5, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void dialPadSilentOrRecorded() throws Exception {
		speechEngine(true);
		keyMode(1);
		pressFive();
		// Mode 1 is silent: nothing is spoken and no player is made.
		assertNull(shadowOf(ttsClass.tts).getLastSpokenText());
		assertEquals(0, players.size());
		// Updating the existing row keeps a single row in the table.
		new DB().db_cmd(new DB().Table_phonesound, "update phonesound set selindex=2");
		pressFive(); // no recording yet: silent
		assertEquals(0, players.size());
		recorded(5, 0);
		pressFive();
		// Once key 5 has a recording, mode 2 plays it instead of speaking.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertNull(shadowOf(ttsClass.tts).getLastSpokenText());
	}
}
