package com.example.oldmanphone;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/** Helpers the tests share. */
final class TestSupport {

	/**
	 * DB keeps one static connection for the whole process, so each test drops it: the next DB use
	 * opens the database of the test's own files folder, empty as on a first start.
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
	}
}
