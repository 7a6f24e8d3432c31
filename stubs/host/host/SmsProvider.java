// Stands in for the Android system SMS provider (authority "sms", android.provider.Telephony.Sms), which
// Robolectric does not have. A small SQLite-backed ContentProvider with one table of messages and the columns
// the app reads and writes: thread_id, _id, address, person, date, read, body, type (1 received, 2 sent).
// content://sms is every message, content://sms/inbox the received ones, content://sms/sent the sent ones; the
// callers' selections and sort orders run as SQL. An insert without thread_id joins the thread of the same
// number, compared loosely as PhoneNumberUtils.compare does (+8613812345678 is 13812345678), or starts a new
// one. The phone's part, a row per message, is written by whoever plays the phone: a test or the start example,
// through insert().
// Register it in a test or the start example with:
//   Robolectric.setupContentProvider(host.SmsProvider.class, "sms");
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class SmsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms(_id integer primary key autoincrement, thread_id integer, address text,"
				+ " person text, date integer, read integer default 0, body text, type integer default 1)");
		return true;
	}

	/** The type the path stands for: inbox 1, sent 2, 0 for every message. */
	private static int box(Uri uri) {
		String p = uri.getLastPathSegment();
		return "inbox".equals(p) ? 1 : "sent".equals(p) ? 2 : 0;
	}

	private static String where(Uri uri, String selection) {
		int type = box(uri);
		if (type == 0) return selection;
		return ContactsProvider.and("type=" + type, selection);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query("sms", projection, where(uri, selection), args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (box(uri) != 0) v.put("type", box(uri));
		if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
		if (!v.containsKey("thread_id")) {
			Cursor c = db.rawQuery("select thread_id, address from sms order by thread_id", null);
			long thread = 0, last = 0;
			while (c.moveToNext()) {
				last = c.getLong(0);
				if (thread == 0 && PhoneNumberUtils.compare(c.getString(1), v.getAsString("address"))) thread = last;
			}
			c.close();
			v.put("thread_id", thread != 0 ? thread : last + 1);
		}
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insertOrThrow("sms", null, v));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("sms", values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("sms", where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
