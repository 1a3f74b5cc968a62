/*
 * Content provider backed by one SQLite table with KEY, VALUE and MODULE text columns, reached
 * through a single authority. Its "cte" path, with or without one more segment, maps to the same
 * CONTENT code. Queries, updates and deletes apply the caller's selection to the whole table,
 * while insert acts as an upsert keyed on the MODULE and KEY values. Each successful change
 * notifies observers of the request URI, and query registers the returned cursor on that URI so
 * those notifications reach it.
 */
package com.galverix.lockrotationp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galverix.lockrotationp.support.Logger;

import java.util.HashMap;

public class LockRotationProvider extends ContentProvider {
	// fields for my content provider
	public static final Uri contentUri = Uri
	        .parse("content://com.galverix.lockrotationp.provider.LockRotationProvider/cte");

	// int content URI
	static final int CONTENT = 1;

	// Projection maps a set of columns from which the call can choose
	private static HashMap<String, String> projectionMap;

	// maps content URI "callbacks" to the integer values
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher
		        .addURI("com.galverix.lockrotationp.provider.LockRotationProvider",
		                "cte", CONTENT);
		// The wildcard matches any single segment after cte, and nothing here reads that segment,
		// so cte/x behaves exactly like cte.
		uriMatcher
		        .addURI("com.galverix.lockrotationp.provider.LockRotationProvider",
		                "cte/*", CONTENT);
	}

	// database declarations
	private SQLiteDatabase database;

	static final String DATABASENAME = "roundedcornerdb";
	static final String TABLENAME = "roundedcorner";
	static final int DATABASE_VERSION = 1;
	/**
	 * There is no unique constraint on MODULE and KEY; insert keeps each pair to one row by going
	 * through UpsertHelper.
	 */
	static final String CREATE_DB_TABLE = " CREATE TABLE " + TABLENAME
	        + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " + "KEY TEXT NOT NULL, "
	        + "VALUE TEXT," + "MODULE TEXT);";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case CONTENT:
			// With a null selection, every row is deleted.
			count = database.delete(TABLENAME, selection, selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached only after a match, because unknown URIs throw first.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CONTENT:
			return "vnd.android.cursor.dir/cte";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// These two values select the existing row for the upsert.
		String id = values.getAsString("MODULE");
		String key = values.getAsString("KEY");
		String where = "MODULE = ? AND KEY = ?";
		String[] whereArgs = new String[] { id,key};
		int count = UpsertHelper.upsert(database, TABLENAME, where, whereArgs, values,
		        null);
		// UpsertHelper returns 1 after inserting a new row, 0 after updating existing rows, and -1
		// when the insert fails. Both success codes notify observers and return the request URI
		// itself rather than a row URI.
		switch (count) {
		case -1:
			Logger.logWarning("Couldn't update or insert data. Uri: " + uri);
			return null;
		case -2:
			Logger.logWarning("Data is already inserted, no need to insert here");
			return null;
		case 0:
		case 1:
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		default:
			Logger.logWarning("unknown SQLite error");
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// The writable handle is opened once here and reused by every operation.
		database = dbHelper.getWritableDatabase();
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	        String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLENAME);

		switch (uriMatcher.match(uri)) {
		case CONTENT:

			queryBuilder.setProjectionMap(projectionMap);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// An empty sort string is treated the same as null.
		if (sortOrder == null || sortOrder.isEmpty()) {
			// No sorting -> sort on KEY by default
			sortOrder = "KEY";
		}

		Cursor cursor = queryBuilder.query(database, projection, selection,
		        selectionArgs, null, null, sortOrder);
		// register to watch a content URI for changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	        String[] selectionArgs) {
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case CONTENT:
			count = database.update(TABLENAME, values, selection,
			        selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// inner class that handles the creation of a database and the table
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, LockRotationProvider.DATABASENAME, null,
			        LockRotationProvider.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(LockRotationProvider.CREATE_DB_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, discarding every stored setting, and then recreates it
			// empty.
			db.execSQL("DROP TABLE IF EXISTS roundedcorner");
			onCreate(db);
		}

	}
}
