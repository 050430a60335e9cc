/*
 * Stand-in for the email app's content provider (authority com.android.email.provider), which
 * these machines lack. It keeps the Message and Mailbox tables in an in-memory SQLite database:
 * query hands its arguments to SQLite, and insert adds a row and reports the change on the row's
 * URI. The start (WidgetHost) and the tests register it through Robolectric.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class EmailProvider extends ContentProvider {
	public static final Uri MESSAGE_URI = Uri.parse("content://com.android.email.provider/message");
	public static final Uri MAILBOX_URI = Uri.parse("content://com.android.email.provider/mailbox");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY, displayName TEXT, subject TEXT,"
				+ " timeStamp INTEGER, flagRead INTEGER, flagAttachment INTEGER, mailboxKey INTEGER,"
				+ " accountKey INTEGER, flagLoaded INTEGER)");
		db.execSQL("CREATE TABLE Mailbox (_id INTEGER PRIMARY KEY, type INTEGER, accountKey INTEGER)");
		return true;
	}

	/** The first path segment names the table: /message is Message, /mailbox is Mailbox. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}
}
