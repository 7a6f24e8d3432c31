/*
 * Checks the splash screen LogoActivity along two paths. The first runs MainActivity from first
 * start: once the agreement screen returns and the home screen resumes, the ad timer starts an
 * "oldmanphoneAD" activity for a result, and that action resolves to LogoActivity. With no ad to
 * show, LogoActivity finishes cancelled after three seconds, and handing that result back to
 * MainActivity sends an ACTION_ADoff broadcast. The second starts LogoActivity directly and shows
 * that its closing waits for the phone-state permission answer, then returns result 1 once the ads
 * have been turned off for the day.
 */
package com.example.oldmanphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** The splash ad: MainActivity's ad timer opens LogoActivity, the ad stand-in answers "no ad". */
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

	@Test
	public void adTimerOpensSplashWhichClosesAfterThreeSecondsWithoutAnAd() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		TestSupport.freshDb();
		// systeminit runs once on a bare activity to set up the global state before MainActivity
		// starts.
		globalClass.systeminit(Robolectric.buildActivity(TopnullActivity.class).create().get());
		setup.savesetupinfo("1", 15);	// the ad interval has long passed
		setup.savesetupinfo("", 38);	// ads not turned off for today
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		// First run: the user agrees, the agreement screen closes and the home screen resumes.
		assertEquals(Agree.class.getName(), next.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(next.intent, 2, null);
		// Pausing and resuming runs the home screen's resume work again, now that the agreement is
		// done, and that is where the ad timer fires.
		controller.pause().resume();
		next = shadowOf(main).getNextStartedActivityForResult();
		Intent ad = next.intent;
		assertEquals("oldmanphoneAD", ad.getAction());
		// Resolving through the package manager shows the action is registered for LogoActivity,
		// not only the class name.
		assertEquals(LogoActivity.class.getName(), app.getPackageManager().resolveActivity(ad, 0).activityInfo.name);

		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, new Intent(ad)).setup().get();
		// The "turn off ads" checkbox stays hidden when there is no ad.
		assertEquals(View.INVISIBLE, logo.findViewById(R.id.Nshowadbtn).getVisibility());
		// The stand-in has answered "no ad"; the screen stays for its 3 s (counted on the wall clock).
		assertFalse(logo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(logo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(logo).getResultCode());

		shadowOf(main).receiveResult(ad, shadowOf(logo).getResultCode(), null);
		// The last broadcast sent is the one the cancelled result must cause.
		assertEquals("com.example.oldmanphone.ACTION_ADoff", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void adsTurnedOffForTheDayAreReportedAndTheAdWaitsForThePermissionAnswer() {
		Intent ad = new Intent("oldmanphoneAD").putExtra("adname", "1").putExtra("oknums", 0);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, ad).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(logo).getLastRequestedPermission();
		// Opening with an ad asks for READ_PHONE_STATE.
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
		CheckBox off = logo.findViewById(R.id.Nshowadbtn);
		assertEquals(View.VISIBLE, off.getVisibility());
		off.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// The box was ticked and three seconds have passed, but the screen still waits for the
		// permission answer.
		assertFalse(logo.isFinishing());

		// A new int array is all zeros, which is PERMISSION_GRANTED for every requested
		// permission.
		logo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(logo.isFinishing());
		// Result 1 reports the ticked box back to the caller.
		assertEquals(1, shadowOf(logo).getResultCode());
	}
}
