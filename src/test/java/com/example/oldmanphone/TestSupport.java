package com.example.oldmanphone;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Helpers the tests share. */
final class TestSupport {

	/**
	 * DB keeps one static connection for the whole process, so each test drops it: the next DB use
	 * opens the database of the test's own files folder, empty as on a first start. No screen of an
	 * earlier test stays registered for new SMS either.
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
		DB.path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		SmsReceiver.cancelnewsmsback();
	}
}
