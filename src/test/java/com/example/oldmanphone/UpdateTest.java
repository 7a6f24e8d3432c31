package com.example.oldmanphone;

import static com.example.oldmanphone.AlmanacTest.started;
import static com.example.oldmanphone.AlmanacTest.text;
import static com.example.oldmanphone.NewsTest.online;
import static com.example.oldmanphone.NewsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import server.StandinServer;

/** Version check and update, the share page and feedback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The release text the server's reply is expected to carry, shown both in the home prompt and
	 * on the update screen.
	 */
	static final String NEWTEXT = "1. 新闻列表字体更大\n2. 黄历显示当天节气\n3. 修正已知问题";

	@BeforeClass
	public static void server() throws Exception {
		StandinServer.start();
	}

	@Before
	public void fresh() {
		NewsTest.freshApp();
		// 5.28 is below the server's 5.29, so a scan finds a newer version unless a test raises
		// it.
		StaticValue.setupversion("5.28");
		StaticValue.setupdating(false);
		StaticValue.setupdatefilepath("");
	}

	/** Asks the server as MainActivity and setting do; returns the result code. */
	static int scan(Activity a) throws Exception {
		// An array, so the callback lambda can write the code; 0 means no answer yet, and waitFor
		// polls on that.
		int[] got = {0};
		Scanversion s = new Scanversion();
		s.setback((result, version) -> got[0] = result);
		s.scanappversion(a);
		waitFor(() -> got[0] != 0);
		return got[0];
	}

	@Test
	public void homeFindsNewerVersionAndItsPromptOpensUpdate() throws Exception {
		// An earlier run wrote the defaults; the agreement was given and the splash ad shown.
		Robolectric.buildActivity(MainActivity.class).setup();
		setup.savesetupinfo("1", 31);
		setup.savesetupinfo(String.valueOf(System.currentTimeMillis()), 15);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View badge = main.findViewById(R.id.settingcount);
		assertEquals(View.GONE, badge.getVisibility());
		// onResume asks 5 s after the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The badge turns visible only once the answer has come, so the test polls for it before
		// looking for the prompt.
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		Intent prompt = started(Messagebox.class);
		assertEquals(NEWTEXT, prompt.getStringExtra("messagetxt"));
		// Result 3 from the prompt opens the update screen.
		shadowOf(main).receiveResult(prompt, 3, new Intent());
		assertNotNull(started(Update.class));
	}

	@Test
	public void updateDownloadsTheBuildAndStartsTheInstaller() throws Exception {
		Update u = Robolectric.buildActivity(Update.class).setup().get();
		assertEquals(u.getString(R.string.noupload), text(u, R.id.versiontext));
		assertEquals(View.GONE, u.findViewById(R.id.updatebtn).getVisibility());

		// Before any scan, Update shows no new version; the screen is built again after the scan,
		// and only the new one is checked for V5.29.
		assertEquals(1, scan(u));
		u = Robolectric.buildActivity(Update.class).setup().get();
		assertEquals("发现新版本 V5.29", text(u, R.id.versiontext));
		assertEquals(NEWTEXT, text(u, R.id.updatetext));
		u.findViewById(R.id.updatebtn).performClick();
		assertTrue(StaticValue.getupdating());
		// While the download runs, a scan answers 3.
		assertEquals(3, scan(u));
		waitFor(() -> !StaticValue.getupdating());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets the APK through a content URI of the app's file provider, while the
		// file itself lies in the images folder under the files folder.
		assertEquals("content://com.example.oldmanphone.gdt.fileprovider/images/oldmanphone_5.29.apk", install.getData().toString());
		assertTrue(new File(u.getFilesDir(), "images/oldmanphone_5.29.apk").length() > 0);
	}

	@Test
	public void failedDownloadSaysSoAndClearsTheFlag() throws Exception {
		// A path the server has no file for, so the download fails.
		StaticValue.setupdatefilepath("download/missing.apk");
		Update u = Robolectric.buildActivity(Update.class).setup().get();
		Button go = u.findViewById(R.id.updatebtn);
		go.performClick();
		// The button stays disabled during the download and is enabled again once it fails, with a
		// toast.
		assertFalse(go.isEnabled());
		waitFor(() -> !StaticValue.getupdating());
		assertEquals(u.getString(R.string.updatefail), ShadowToast.getTextOfLatestToast());
		assertTrue(go.isEnabled());
	}

	@Test
	public void equalVersionOfflineAndAdSettingsKept() throws Exception {
		Activity a = Robolectric.buildActivity(Share.class).setup().get();
		setup.savesetupinfo("myad", 27);
		StaticValue.setupversion("5.29");
		assertEquals(2, scan(a));
		// The reply's ad fields are not signed with the app's salts, so they are not taken.
		assertEquals("myad", setup.getsetupinfo(27));
		online(false);
		// With the network off, the scan answers -1.
		assertEquals(-1, scan(a));
	}

	@Test
	public void shareOpensAgreementHelpAndFeedback() {
		Share s = Robolectric.buildActivity(Share.class).setup().get();
		s.findViewById(R.id.agreementbtn).performClick();
		ActivityController<Web> web = Robolectric.buildActivity(Web.class, started(Web.class)).setup();
		WebView page = web.get().findViewById(R.id.webView1);
		assertEquals(NewsTest.URL + "APP/apphtml.php?action=showhtml&vid=2241&fontsize=14", shadowOf(page).getLastLoadedUrl());

		s.findViewById(R.id.heltbtn).performClick();
		// The help link reaches the same Web screen as a new intent, so the same WebView loads the
		// second page and the title changes to help.
		web.newIntent(started(Web.class));
		assertEquals(NewsTest.URL + "APP/apphtml.php?action=showhtml&vid=2269&fontsize=18", shadowOf(page).getLastLoadedUrl());
		assertEquals(s.getString(R.string.help), text(web.get(), R.id.navigationTitle));

		s.findViewById(R.id.inquirybtn).performClick();
		assertNotNull(started(Inquiry.class));
	}

	@Test
	public void feedbackSentAndThankedEmptyRefusedOfflineSaid() throws Exception {
		Inquiry q = Robolectric.buildActivity(Inquiry.class).setup().get();
		EditText in = q.findViewById(R.id.editTextTextMultiLine);
		Button submit = q.findViewById(R.id.submitbtn);
		// Empty text is refused with a box.
		submit.performClick();
		assertEquals(q.getString(R.string.inquirytitle), started(Messagebox.class).getStringExtra("messagetxt"));

		in.setText("字还是太小");
		online(false);
		submit.performClick();
		assertEquals(q.getString(R.string.connectionErr), started(Messagebox.class).getStringExtra("messagetxt"));
		// Offline, the box reports the connection error and the button stays usable for another
		// try.
		assertTrue(submit.isEnabled());

		online(true);
		// The nanoTime suffix makes the text unique, so the check of the server's feedback file
		// cannot match an earlier run.
		String said = "希望多些养生新闻 " + System.nanoTime();
		in.setText(said);
		submit.performClick();
		// The button is disabled while the text is sent, and the thanks arrive in a box once the
		// server answers.
		assertFalse(submit.isEnabled());
		Intent[] box = {null};
		waitFor(() -> (box[0] = started(Messagebox.class)) != null);
		assertEquals("感谢您的反馈，我们会尽快处理！", box[0].getStringExtra("messagetxt"));
		assertTrue(new String(Files.readAllBytes(StandinServer.FEEDBACK.toPath()), StandardCharsets.UTF_8).contains(said));
	}
}
