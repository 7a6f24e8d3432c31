// Stands in for the Android system Contacts provider (authority "com.android.contacts",
// android.provider.ContactsContract), which Robolectric does not have.
// A small SQLite-backed ContentProvider serving what the app reads and writes:
//   data/phones (Phone.CONTENT_URI), data (Data.CONTENT_URI), raw_contacts (RawContacts.CONTENT_URI),
//   groups (Groups.CONTENT_URI) and contacts/#/photo (what Contacts.openContactPhotoInputStream queries).
// Rows carry display_name, sort_key (pinyin of the name, so sort_key orders Chinese names as Android
// does), contact_id (one contact per raw contact) and photo_id; the callers' own selections, such as
// REPLACE(data1,' ','')=?, run as SQL on them.
// Register it in a test or the start example with:
//   Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.Transliterator;
import android.net.Uri;

/**
 * Keeps raw contacts, their data rows and groups in an in-memory SQLite database made in onCreate,
 * and answers phone and data queries from a view that adds each row's contact_id, display_name,
 * sort_key and photo_id; each write to data or raw contacts then recomputes every display name and
 * sort key.
 */
public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String NAME = "vnd.android.cursor.item/name";
	static final String PHOTO = "vnd.android.cursor.item/photo";
	private static final int PHONES = 1, DATA = 2, DATA_ID = 3, RAW = 4, RAW_ID = 5, GROUPS = 6, GROUP_ID = 7, CONTACT_PHOTO = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}
	private SQLiteDatabase db;
	private Transliterator pinyin;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table raw_contacts(_id integer primary key autoincrement, contact_id integer, display_name text, sort_key text, deleted integer default 0)");
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 14; i++) cols.append(", data").append(i).append(" text");
		db.execSQL("create table data(_id integer primary key autoincrement, raw_contact_id integer not null, mimetype text not null" + cols + ", data15 blob)");
		db.execSQL("create table groups(_id integer primary key autoincrement, title text, deleted integer default 0)");
		// What the Data and Phone URIs show: each data row with its contact's name, sort key and photo row.
		db.execSQL("create view v_data as select d.*, r.contact_id as contact_id, r.display_name as display_name, r.sort_key as sort_key,"
				+ " (select p._id from data p where p.raw_contact_id = d.raw_contact_id and p.mimetype = '" + PHOTO + "'"
				+ " and length(p.data15) > 0 order by p._id limit 1) as photo_id"
				+ " from data d join raw_contacts r on r._id = d.raw_contact_id");
		try {
			pinyin = Transliterator.getInstance("Han-Latin; Latin-Ascii; Any-Upper");
		} catch (RuntimeException e) {
			pinyin = null;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case PHONES:
				return db.query("v_data", projection, and("mimetype=?", selection), prepend(PHONE, selectionArgs), null, null, sortOrder);
			case DATA:
				return db.query("v_data", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA_ID:
				return db.query("v_data", projection, and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
			case RAW:
				return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case RAW_ID:
				return db.query("raw_contacts", projection, and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
			case GROUPS:
				return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
			case GROUP_ID:
				return db.query("groups", projection, and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
			case CONTACT_PHOTO:
				return db.query("v_data", projection, and("_id = photo_id and contact_id = ?", selection),
						prepend(uri.getPathSegments().get(1), selectionArgs), null, null, sortOrder, "1");
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
			case DATA:
				id = db.insertOrThrow("data", null, values);
				refreshNames();
				break;
			case RAW:
				ContentValues v = new ContentValues(values);
				// The caller's contact_id is dropped and set to the new row's own _id, so each raw
				// contact is its own contact, whereas Android's provider aggregates raw contacts
				// and may join several into one contact.
				v.remove("contact_id");
				id = db.insertOrThrow("raw_contacts", "deleted", v);
				db.execSQL("update raw_contacts set contact_id = _id where _id = ?", new Object[]{id});
				refreshNames();
				break;
			case GROUPS:
				id = db.insertOrThrow("groups", "deleted", values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n;
		switch (MATCHER.match(uri)) {
			case DATA:
				n = db.update("data", values, selection, selectionArgs);
				break;
			case DATA_ID:
				n = db.update("data", values, and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs));
				break;
			case GROUPS:
				n = db.update("groups", values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		refreshNames();
		notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n;
		switch (MATCHER.match(uri)) {
			case DATA:
				n = db.delete("data", selection, selectionArgs);
				break;
			case DATA_ID:
				n = db.delete("data", and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs));
				break;
			case RAW:
				// Rows are removed outright here, whereas Android's provider, for callers that are
				// not sync adapters, only marks a raw contact deleted.
				n = db.delete("raw_contacts", selection, selectionArgs);
				break;
			case RAW_ID:
				n = db.delete("raw_contacts", and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs));
				break;
			case GROUPS:
				n = db.delete("groups", selection, selectionArgs);
				break;
			case GROUP_ID:
				n = db.delete("groups", and("_id=?", selection), prepend(uri.getLastPathSegment(), selectionArgs));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A deleted raw contact takes its data rows with it.
		db.execSQL("delete from data where raw_contact_id not in (select _id from raw_contacts)");
		refreshNames();
		notifyChange(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub; Android's Contacts provider returns the MIME type of each URI
		// it serves.
		return null;
	}

	/** Recomputes every raw contact's display_name (from its name row, else its first number) and sort_key. */
	private void refreshNames() {
		Cursor c = db.rawQuery("select r._id, n.data1, n.data2, n.data3,"
				+ " (select p.data1 from data p where p.raw_contact_id = r._id and p.mimetype = ? order by p._id limit 1)"
				+ " from raw_contacts r left join data n on n._id = (select _id from data where raw_contact_id = r._id and mimetype = ? order by _id limit 1)",
				new String[]{PHONE, NAME});
		while (c.moveToNext()) {
			String given = c.isNull(2) ? "" : c.getString(2), family = c.isNull(3) ? "" : c.getString(3);
			String name;
			if (given.isEmpty() && family.isEmpty()) {
				name = c.isNull(1) || c.getString(1).isEmpty() ? c.getString(4) : c.getString(1);
			} else if ((family + given).codePoints().anyMatch(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN)) {
				name = family + given;
			} else {
				name = (given + " " + family).trim();
			}
			String sortKey = name == null || pinyin == null ? name : pinyin.transliterate(name);
			db.execSQL("update raw_contacts set display_name = ?, sort_key = ? where _id = ?", new Object[]{name, sortKey, c.getLong(0)});
		}
		c.close();
	}

	private void notifyChange(Uri uri) {
		if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
	}

	static String and(String first, String selection) {
		return selection == null || selection.isEmpty() ? first : first + " and (" + selection + ")";
	}

	static String[] prepend(String first, String[] args) {
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = first;
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}
}
