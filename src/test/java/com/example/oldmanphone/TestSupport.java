package com.example.oldmanphone;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/** Helpers the tests share. */
final class TestSupport {

	/**
	 * DB keeps one static connection and path for the whole process, so each test drops them as a
	 * new process would: the screen that starts first (globalClass.systeminit) points DB at the
	 * test's own files folder, empty as on a first start. No screen of an earlier test stays
	 * registered for new SMS either.
	 */
	static void freshDb() {
		try {
			Field f = DB.class.getDeclaredField("db");
			f.setAccessible(true);
			if (f.get(null) != null) ((SQLiteDatabase) f.get(null)).close();
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		DB.path = null;
		SmsReceiver.cancelnewsmsback();
	}
}
