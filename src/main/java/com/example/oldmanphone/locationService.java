package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's position from Android's LocationManager (GPS or network), turned into an address by
 * Android's Geocoder. One request runs at a time and every caller that asks meanwhile gets its
 * answer, always on the main thread. Location requests by SMS wait in table locationlist and are
 * answered by SMS once a fix is there.
 */
public class locationService {
	public interface MyInterface {
		void locationback(int statecode, double lat, double lng, float acc, String address);
	}

	/** statecode of a request that got no fix in time; -1 no permission, 0 error, 1 success */
	static final int TIMEOUT = 2;
	private static final long MAXTIME = 60 * 1000;

	private static final ArrayList<MyInterface> backs = new ArrayList<MyInterface>();
	private static LocationManager manager;
	private static LocationListener listener = null;	//not null while a request runs
	private static long starttime;
	private static boolean smswaiting = false;	//a request for the SMS in locationlist is on its way
	static Geocoder geocoder = null;

	/**
	 * Always waits for a fresh fix; the flag's one caller (myLocation) passes false.
	 */
	static void getLocation(Activity activity, boolean lastknown, MyInterface back) {
		request(activity.getApplicationContext(), back);
	}

	/** -1 without location permission, 0 when no location provider is on, 1 when location can be had */
	static int scanlocation(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return -1;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Called every minute (TIME_TICK): ends a request older than MAXTIME, then asks for a fix for
	 * the SMS requests still waiting in locationlist.
	 */
	static void timeout(Context context) {
		if (listener != null && SystemClock.elapsedRealtime() - starttime > MAXTIME) {
			stop();
			answer(context, TIMEOUT, null);
		}
		if (smswaiting) return;
		if (DB.path == null) DB.path = context.getFilesDir().getPath();
		DB db = new DB();
		Cursor c = db.db_select(db.Table_locationlist, "select ID from locationlist where needlocation=1");
		boolean pending = c.getCount() > 0;
		c.close();
		db.close();
		if (pending) smsrequest(context);
	}

	/**
	 * For SmsReceiver: a text equal to the mylocation string, while location sharing (setup slot
	 * 2) is on, is queued in locationlist when the sender is in locationmenber and answered by SMS
	 * with the position; from any other number it is logged as a system message.
	 */
	static void locationsms(Context context, String number, String body) {
		if (body == null || !body.trim().equals(context.getString(R.string.mylocation))) return;
		if (DB.path == null) DB.path = context.getFilesDir().getPath();
		if (!setup.getsetupinfo(setup.enabledloction).equals("1")) return;
		String[] numbers = globalClass.phoneNumberformat(number);
		String where = "";
		for (int i = 0; i < numbers.length; i++) {
			where += (where.isEmpty() ? "" : " or ") + " REPLACE(phoneNumber,' ','') =?";
		}
		DB db = new DB();
		Cursor c = db.db_select(db.Table_locationmenber, "select ID from locationmenber where " + where, numbers);
		boolean allowed = c.getCount() > 0;
		c.close();
		if (!allowed) {
			db.close();
			globalClass.addinformation("2", context.getString(R.string.locationtitle), number);
			return;
		}
		c = db.db_select(db.Table_locationlist, "select ID from locationlist where " + where, numbers);
		if (c.getCount() > 0) {
			db.db_cmd(db.Table_locationlist, "update locationlist set nums=nums+1,needlocation=1 where ID=?", new String[]{c.getString(0)});
		} else {
			db.db_cmd(db.Table_locationlist, "insert into locationlist (phoneNumber,nums,needlocation) values (?,1,1)", new String[]{number});
		}
		c.close();
		db.close();
		if (!smswaiting) smsrequest(context);
	}

	private static void smsrequest(final Context context) {
		smswaiting = true;
		request(context.getApplicationContext(), new MyInterface() {
			@Override
			public void locationback(int statecode, double lat, double lng, float acc, String address) {
				smswaiting = false;
				// Without a fix the requests stay in locationlist and the next timeout asks again.
				if (statecode != 1) return;
				String txt = context.getString(R.string.mylocation) + "：" + address + " (" + lat + "," + lng + ") "
						+ context.getString(R.string.Accuracy) + acc + context.getString(R.string.meter);
				SmsManager sms = SmsManager.getDefault();
				DB db = new DB();
				Cursor c = db.db_select(db.Table_locationlist, "select phoneNumber from locationlist where needlocation=1");
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					if (txt.length() > 70) sms.sendMultipartTextMessage(c.getString(0), null, sms.divideMessage(txt), null, null);
					else sms.sendTextMessage(c.getString(0), null, txt, null, null);
				}
				c.close();
				db.db_cmd(db.Table_locationlist, "update locationlist set needlocation=0");
				db.close();
			}
		});
	}

	private static void request(final Context context, MyInterface back) {
		backs.add(back);
		if (listener != null) return;
		int state = scanlocation(context);
		if (state != 1) {
			answer(context, state, null);
			return;
		}
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				stop();
				answer(context, 1, location);
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
		};
		starttime = SystemClock.elapsedRealtime();
		for (String provider : providers) {
			// GPS throws when only the coarse permission is granted; the network then answers.
			try {
				if (manager.isProviderEnabled(provider))
					manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
			} catch (SecurityException e) {}
		}
	}

	private static void stop() {
		if (listener != null) manager.removeUpdates(listener);
		listener = null;
	}

	/** Hands the result to every waiting caller on the main thread; a fix gets its address first. */
	private static void answer(final Context context, final int statecode, final Location location) {
		final ArrayList<MyInterface> list = new ArrayList<MyInterface>(backs);
		backs.clear();
		if (location == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (MyInterface back : list) back.locationback(statecode, 0, 0, 0, "");
				}
			});
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				return address(context, location.getLatitude(), location.getLongitude());
			}
			@Override
			protected void onPostExecute(String address) {
				for (MyInterface back : list)
					back.locationback(1, location.getLatitude(), location.getLongitude(), location.getAccuracy(), address);
			}
		}.execute();
	}

	/** "" when the Geocoder has no address (no service, no network) */
	private static String address(Context context, double lat, double lng) {
		String s = "";
		try {
			if (geocoder == null) geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> list = geocoder.getFromLocation(lat, lng, 1);
			if (list != null && list.size() > 0) {
				for (int i = 0; i <= list.get(0).getMaxAddressLineIndex(); i++) s += list.get(0).getAddressLine(i);
			}
		} catch (Exception e) {}
		return s;
	}
}
