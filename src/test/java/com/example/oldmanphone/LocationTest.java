/*
 * Exercises location features under Robolectric: the map screen that shows and stores the current
 * fix, the service that answers location-request SMS messages, and the setup screen that picks
 * which contacts may ask. setUp gives each test an empty database, location permissions, both
 * providers on, a Geocoder with one fixed answer, and an AsyncTask executor that runs tasks at
 * once on the calling thread. fix() feeds a position to the shadow LocationManager, and receive()
 * builds an incoming SMS broadcast. locationService.timeout is the tick that ends overdue requests
 * and retries pending ones, and tearDown uses it to close any request left open.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private Application app;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.freshDb();
		DB.path = app.getFilesDir().getPath();	// set by the launcher's start
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The Geocoder answers this address for any position.
		locationService.geocoder = new Geocoder(app, Locale.CHINA);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, "北京市东城区正义路2号");
		shadowOf(locationService.geocoder).setFromLocation(Collections.singletonList(a));
		// Background tasks started by the code under test finish inside the call that starts them,
		// so results are there by the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();	// one SmsManager for all tests
	}

	@After
	public void tearDown() {
		// A request still waiting for a fix ends here, so the next test starts without one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Two minutes after the request started, the tick ends it and removes its listener.
		locationService.timeout(app);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(String provider, double lat, double lng, float acc) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(acc);
		// Both clocks are set to now, so the fix carries the current time.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's SMS_RECEIVED broadcast: one SMS-DELIVER PDU (UCS-2 text) from an international number. */
	private void receive(String from, String text) {
		// The sender's digits without '+', padded with F to an even count. For example,
		// "+8613800138000" has 13 digits and becomes "8613800138000F".
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		// The address-length field is the count of real digits, 13 ("0D") in the example, without
		// the padding.
		StringBuilder pdu = new StringBuilder(String.format("0004%02X91", from.length() - 1));
		// Swaps each pair of digits into semi-octet order, so "86" is written as "68" and "13" as
		// "31".
		for (int i = 0; i < digits.length(); i += 2) pdu.append(digits.charAt(i + 1)).append(digits.charAt(i));
		// The user-data length is in bytes, two per UCS-2 character: "位置" gives 4, written as
		// "04".
		pdu.append("000842101021436500").append(String.format("%02X", text.length() * 2));
		// Each character is written as four hex digits, high byte first.
		for (char ch : text.toCharArray()) pdu.append(String.format("%04X", (int) ch));
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// The "pdus" extra holds an array of raw PDUs, one here. The "format" extra tells the
		// receiver which PDU layout to parse.
		sms.putExtra("pdus", (Serializable) new Object[]{HexFormat.of().parseHex(pdu.toString())});
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The map shows the fresh fix with marker, circle and address, saves it, and the
	// next opening starts on the saved position; refresh and the map type button work.
	@Test
	public void myLocationShowsFixAndSavesIt() {
		ActivityController<myLocation> ac = Robolectric.buildActivity(myLocation.class).setup();
		myLocation act = ac.get();
		TextView address = act.findViewById(R.id.addresstext);
		// While waiting for a fix, FrameLayout2 is shown and the refresh button is hidden.
		assertEquals(View.VISIBLE, act.findViewById(R.id.FrameLayout2).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.button2).getVisibility());

		fix(LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 15f);
		AMap map = ((MapView) act.findViewById(R.id.map)).getMap();
		assertEquals(View.GONE, act.findViewById(R.id.FrameLayout2).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.button2).getVisibility());
		assertEquals(View.VISIBLE, address.getVisibility());
		// The address text is the Geocoder's line followed by the fix's accuracy.
		assertEquals("北京市东城区正义路2号  误差约15.0米", address.getText().toString());
		assertEquals(1, map.getMapScreenMarkers().size());
		assertEquals(39.9087, map.getMapScreenMarkers().get(0).getPosition().latitude, 1e-9);
		// The circle's radius is twice the accuracy: 15 m gives 30 m, and the later 40 m fix gives
		// 80.
		assertEquals(30.0, map.getCircles().get(0).getRadius(), 1e-9);

		act.findViewById(R.id.setbtn).performClick();
		// The type button switches the map to satellite and relabels itself with MapType1.
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals(app.getString(R.string.MapType1), ((TextView) act.findViewById(R.id.setbtn)).getText().toString());

		act.findViewById(R.id.button2).performClick();
		// Refresh starts a new request and shows the waiting layout again.
		assertEquals(View.VISIBLE, act.findViewById(R.id.FrameLayout2).getVisibility());
		fix(LocationManager.NETWORK_PROVIDER, 39.91, 116.40, 40f);
		// Still one marker, so the new fix replaces the old one instead of adding a second.
		assertEquals(1, map.getMapScreenMarkers().size());
		assertEquals(80.0, map.getCircles().get(0).getRadius(), 1e-9);
		ac.pause().stop().destroy();

		DB db = new DB();
		Cursor c = db.db_select(db.Table_location, "select Latitude,Longitude,Accuracy,address from location");
		// The location table holds a single row after the screen is destroyed, and it carries the
		// later network fix.
		assertEquals(1, c.getCount());
		assertEquals(39.91, c.getDouble(0), 1e-9);
		assertEquals("北京市东城区正义路2号", c.getString(3));
		c.close();

		// Opened again, the map starts on the saved position before the new fix arrives.
		myLocation again = Robolectric.buildActivity(myLocation.class).setup().get();
		AMap map2 = ((MapView) again.findViewById(R.id.map)).getMap();
		// The camera target comes from the stored row, before any new fix is fed.
		assertEquals(39.91, map2.getCameraTarget().latitude, 1e-9);
		assertEquals(1, map2.getMapScreenMarkers().size());
	}

	// Failure texts: no provider on, and a request that runs out of time (TIME_TICK).
	@Test
	public void myLocationFailureTexts() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		myLocation act = Robolectric.buildActivity(myLocation.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView address = act.findViewById(R.id.addresstext);
		// With no provider on, the failure text appears at once and refresh is offered.
		assertEquals("定位失败,请检查网络和定位开关", address.getText().toString());
		assertEquals(View.VISIBLE, act.findViewById(R.id.button2).getVisibility());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS back on, refresh starts a request that waits for a fix.
		act.findViewById(R.id.button2).performClick();
		locationService.timeout(app);	// too early: the request goes on
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, act.findViewById(R.id.FrameLayout2).getVisibility());
		// 61 seconds later the tick finds the request overdue. It shows locationfail2, hides the
		// waiting layout and removes the location listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		locationService.timeout(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.locationfail2), address.getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.FrameLayout2).getVisibility());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	// A request SMS from an allowed contact is answered by SMS once the fix is there.
	@Test
	public void requestSmsFromAllowedContactIsAnswered() {
		// Setup slot 2 set to "1" turns location sharing on, as the switch on LocationSetup does.
		setup.savesetupinfo("1", 2);
		DB db = new DB();
		// The allowed number is stored without the "+86" the SMS comes from, yet the sender is
		// still accepted below.
		db.db_cmd(db.Table_locationmenber, "insert into locationmenber (phoneNumber) values (?)", new String[]{"13800138000"});
		receive("+8613800138000", "位置");
		// No reply is sent until a fix arrives.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		fix(LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 15f);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+8613800138000", sent.getDestinationAddress());
		// The reply joins the address, the coordinates in brackets and the accuracy.
		assertEquals("位置：北京市东城区正义路2号 (39.9087,116.3975) 误差约15.0米", sent.getText());
		Cursor c = db.db_select(db.Table_locationlist, "select nums,needlocation from locationlist");
		assertEquals(1, c.getCount());
		// The request stays as one locationlist row, whose needlocation is 0 once it has been
		// answered.
		assertEquals("1 0", c.getString(0) + " " + c.getString(1));
		c.close();
		Cursor i = db.db_select(db.Table_information, "select * from information");
		// An answered request leaves nothing in the information table.
		assertEquals(0, i.getCount());
		i.close();
	}

	// The same SMS from a number not in the list is logged as a system message, unanswered.
	@Test
	public void requestSmsFromOtherNumberIsLogged() {
		setup.savesetupinfo("1", 2);
		receive("+8613900139000", "位置");
		shadowOf(Looper.getMainLooper()).idle();
		DB db = new DB();
		Cursor c = db.db_select(db.Table_information, "select infotype,txt from information");
		assertEquals(1, c.getCount());
		// The unknown sender is stored as an information row of infotype 2, with the number as its
		// text.
		assertEquals("2 +8613900139000", c.getString(0) + " " + c.getString(1));
		c.close();
		// No location request is started for a sender outside the list.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	// A request SMS that got no fix (location off) stays queued; the next TIME_TICK asks again.
	@Test
	public void pendingRequestAnsweredOnNextTick() {
		locationService.timeout(app);	// nothing pending: no request, no error
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		setup.savesetupinfo("1", 2);
		DB db = new DB();
		db.db_cmd(db.Table_locationmenber, "insert into locationmenber (phoneNumber) values (?)", new String[]{"13800138000"});
		// With both providers off, the request that follows cannot get a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		receive("+8613800138000", "位置");
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With the network provider back, the tick asks for a location again for the queued
		// request, and the fix below answers it.
		locationService.timeout(app);
		fix(LocationManager.NETWORK_PROVIDER, 31.2304, 121.4737, 50f);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+8613800138000", sent.getDestinationAddress());
		assertTrue(sent.getText().contains("(31.2304,121.4737)"));
	}

	private int count(String sql) {
		// Reads column 0 without moving the cursor, so db_select must return a cursor already on
		// its first row.
		Cursor c = new DB().db_select(new DB().Table_locationmenber, sql);
		int n = c.getInt(0);
		c.close();
		return n;
	}

	// Switch sharing on, tick and untick contacts, search, clear all.
	@Test
	public void locationSetupPicksContacts() {
		// Registers a contacts provider under the contacts authority, so the two contacts added
		// next can be listed.
		Robolectric.setupContentProvider(host.ContactsProvider.class, ContactsContract.AUTHORITY);
		TestSupport.contact("张三", "13800138000");
		TestSupport.contact("李四", "139 0013 9000");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
		LocationSetup act = Robolectric.buildActivity(LocationSetup.class).setup().get();
		ListView list = act.findViewById(R.id.listView1);
		assertEquals(View.GONE, act.findViewById(R.id.listlayout).getVisibility());

		act.findViewById(R.id.locationbtn).performClick();
		assertEquals("1", setup.getsetupinfo(2));
		assertEquals(View.VISIBLE, act.findViewById(R.id.listlayout).getVisibility());
		// Both contacts are listed once sharing is on.
		assertEquals(2, list.getAdapter().getCount());

		View row = list.getAdapter().getView(0, null, list);
		// The first row is 李四's number, with its spaces removed.
		assertEquals("13900139000", ((TextView) row.findViewById(R.id.phone)).getText().toString());
		row.findViewById(R.id.CheckBox1).performClick();
		// Ticking a row stores its number, and unticking it deletes the number again.
		assertEquals(1, count("select count(*) from locationmenber where phoneNumber='13900139000'"));
		row.findViewById(R.id.CheckBox1).performClick();
		assertEquals(0, count("select count(*) from locationmenber"));
		// Ticks the second row, 张三, so the clear-all below has a number to remove.
		list.getAdapter().getView(1, null, list).findViewById(R.id.CheckBox1).performClick();

		act.findViewById(R.id.searchbtn).performClick();
		((EditText) act.findViewById(R.id.searchtext)).setText("139");
		// The search runs after a delay of up to a second, and "139" matches only 李四.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

		act.findViewById(R.id.clearbtn).performClick();
		// Clear-all first asks for confirmation on a Messagebox screen. Only the OK result empties
		// the table and unticks the rows.
		Intent ask = shadowOf(act).getNextStartedActivity();
		assertEquals(Messagebox.class.getName(), ask.getComponent().getClassName());
		shadowOf(act).receiveResult(ask, globalClass.okbtn_result, null);
		assertEquals(0, count("select count(*) from locationmenber"));
		assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.CheckBox1)).isChecked());
	}

	// The switch's checks: missing permissions are asked for, location off opens the
	// location settings; in both cases sharing stays off.
	@Test
	public void locationSetupSwitchChecks() {
		LocationSetup act = Robolectric.buildActivity(LocationSetup.class).setup().get();
		act.findViewById(R.id.locationbtn).performClick();
		// Without the SMS and contacts permissions the switch asks for them and leaves slot 2
		// empty.
		assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.SEND_SMS));
		assertEquals("", setup.getsetupinfo(2));

		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		act.findViewById(R.id.locationbtn).performClick();
		// With location off, a message screen with the enabledlocation text opens first, then the
		// location settings screen.
		assertEquals(app.getString(R.string.enabledlocation), shadowOf(act).getNextStartedActivity().getStringExtra("messagetxt"));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
		assertEquals("", setup.getsetupinfo(2));
		assertEquals(View.GONE, act.findViewById(R.id.listlayout).getVisibility());
	}
}
