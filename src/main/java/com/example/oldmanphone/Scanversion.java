/*
 * Asks the update server whether a newer app version exists and reports the outcome through one
 * static callback. scanappversion checks the shared updating and scanning flags and network
 * access, then sets the scanning flag. It then posts a request to updateprogram.php through
 * httpjson; the handler stores version details in StaticValue, calls back and clears the flag.
 * cancelscan aborts the request and clears the flag. Callback codes are 1 for a newer version, 2
 * for up to date, 3 while an update runs, 4 while a scan runs, and -1 for no network or a failed
 * or unusable reply.
 */
package com.example.oldmanphone;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scanversion {

	private httpjson jsontask = null;
	/**
	 * Static, so the callback last set through any instance receives every result.
	 */
	private static MyInterface myInterface;

	public static interface MyInterface {
		void scanversionback(int result, String newversion);
	}

	public void setback(MyInterface back) {
		myInterface = back;
	}

	public void scanappversion(Activity activity) {

		if (myInterface == null) {
			return;
		}

		if (StaticValue.getupdating()) {
			myInterface.scanversionback(3, null);
			return;
		}

		if (StaticValue.getscanversioning()) {
			myInterface.scanversionback(4, null);
			return;
		}

		if (globalClass.Scannetword(activity) < 0) {
			myInterface.scanversionback(-1, null);
			return;
		}

		StaticValue.setupscanversioning(true);

		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("0-action", "scanversion");
		param.put("0-DeviceSystem", "android");
		param.put("0-Tag", "OldManphone");

		jsontask = new httpjson(activity.getString(R.string.app_url));

		jsontask.setTaskHandler(new httpjson.HttpTaskHandler() {

			@Override
			public void taskSuccessful(ArrayList<String[]> result, String message) {

				try {

					// Only the first row is read, and its column 0 must be "Y", or the reply
					// counts as failed.
					if (result.size() > 0) {
						if (result.get(0)[0].equals("Y")) {

							String newversion = result.get(0)[1];

							StaticValue.setnewversion(newversion);

							// Versions compare as floats, so "1.10" reads as 1.1 and is not newer
							// than "1.9".
							Float ff = Float.valueOf(newversion);
							if (ff > Float.valueOf(StaticValue.getversion())) {
								StaticValue.setupdatefilepath(result.get(0)[2]);
								StaticValue.setupdatetxt(result.get(0)[3]);
								StaticValue.setupautoupdatemessage(result
										.get(0)[9]);
								StaticValue.setversioncode(result.get(0)[10]);

								myInterface.scanversionback(1,
										newversion);
							} else {
								myInterface.scanversionback(2,
										null);
							}

							// 验证返回是否合法--------------
							String clientstr = globalClass
									.stringtoMD5("SALT_PREFIX_PLACEHOLDER"
											+ result.get(0)[4]
											+ result.get(0)[5]
											+ result.get(0)[6] + "SALT_SUFFIX_PLACEHOLDER");

							// Columns 4 to 6, wrapped in fixed text and hashed, must equal column
							// 7 before those values and columns 8 and 11 are saved; on a mismatch
							// they stay unchanged, though the version result has already been
							// sent.
							if (clientstr.equals(result.get(0)[7])) {
								setup.savesetupinfo(result.get(0)[4], setup.adname);
								setup.savesetupinfo(result.get(0)[5], setup.appid);
								setup.savesetupinfo(result.get(0)[6], setup.postid);
								setup.savesetupinfo(result.get(0)[8], setup.adinittime);
								setup.savesetupinfo(result.get(0)[11], setup.minshowadnums);
							}

							return;
						}
					}

				} catch (Exception e) {

				} finally {
					// The finally clears the flag on success, on the early return and after a
					// swallowed exception alike.
					StaticValue.setupscanversioning(false);
				}

				myInterface.scanversionback(-1, null);

			}

			@Override
			public void taskFailed(String message) {

				myInterface.scanversionback(-1, null);

				StaticValue.setupscanversioning(false);
			}
		});

		jsontask.setparam(param);
		jsontask.execute("updateprogram.php");

	}

	public void cancelscan() {
		try {
			if (jsontask != null) {
				jsontask.cancel(true);
				StaticValue.setupscanversioning(false);
			}

		} catch (Exception e) {

		}

	}
}
