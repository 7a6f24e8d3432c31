package com.example.oldmanphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

	/** A contact in the contacts provider stand-in, as the phone's contacts app stores it; returns its raw contact id. */
	static long contact(String name, String number) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Phone.CONTENT_ITEM_TYPE, number}};
		for (String[] row : rows) {
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			v.put(ContactsContract.Data.MIMETYPE, row[0]);
			v.put(ContactsContract.Data.DATA1, row[1]);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return raw;
	}

	/**
	 * The host's part once the app has made its speech engine (ttsClass.tts): the engine binds and
	 * reports ready. Robolectric's engine never does either by itself.
	 */
	static void speechEngineReady() {
		Class<?> connection = ReflectionHelpers.loadClass(TextToSpeech.class.getClassLoader(), "android.speech.tts.TextToSpeech$DirectConnection");
		ReflectionHelpers.setField(ttsClass.tts, "mServiceConnection",
				ReflectionHelpers.callConstructor(connection, ReflectionHelpers.ClassParameter.from(TextToSpeech.class, ttsClass.tts)));
		shadowOf(ttsClass.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}
}
