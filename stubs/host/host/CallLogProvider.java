// Stands in for the Android system call log provider (authority "call_log", android.provider.CallLog.Calls),
// which Robolectric does not have. A small SQLite-backed ContentProvider on content://call_log/calls with
// the columns the app reads and writes (_id, number, name, type, date, duration, new, is_read); the callers'
// selections and sort orders (including a trailing " limit a,b") run as SQL. The phone's part, a row per
// call, is written by whoever plays the phone: a test or the start example, through insert().
// Register it in a test or the start example with:
//   Robolectric.setupContentProvider(host.CallLogProvider.class, "call_log");
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
	public static final String AUTHORITY = "call_log";
	private static final int CALLS = 1, CALL_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "calls", CALLS);
		MATCHER.addURI(AUTHORITY, "calls/#", CALL_ID);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calls(_id integer primary key autoincrement, number text, name text, type integer,"
				+ " date integer, duration integer default 0, new integer default 1, is_read integer default 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("calls", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS) throw new IllegalArgumentException("Unknown URI " + uri);
		ContentValues v = new ContentValues(values);
		if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
		long id = db.insertOrThrow("calls", null, v);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db.update("calls", values, where(uri, selection), args(uri, selectionArgs));
		notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = db.delete("calls", where(uri, selection), args(uri, selectionArgs));
		notifyChange(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
			case CALLS: return selection;
			case CALL_ID: return ContactsProvider.and("_id=?", selection);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return MATCHER.match(uri) == CALL_ID ? ContactsProvider.prepend(uri.getLastPathSegment(), selectionArgs) : selectionArgs;
	}

	private void notifyChange(Uri uri) {
		if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
	}
}
