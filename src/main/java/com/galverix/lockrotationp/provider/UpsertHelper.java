/*
 * Inserts or updates rows depending on whether any row already matches the given condition.
 */
package com.galverix.lockrotationp.provider;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class UpsertHelper {

	public static int upsert(SQLiteDatabase db, String table,
	        String whereClause, String[] whereArgs, ContentValues updateValues,
	        String[] remColumns) {
		boolean success = false;
		long num = -1;
		// A null database skips both paths and returns -1.
		if (db != null) {

			// Counts the matching rows. With none, it inserts and returns 1, or -1 if insert
			// reports -1. Otherwise it removes remColumns from the caller's ContentValues, updates
			// every matching row, and returns 0 whatever the update's row count.
			num = DatabaseUtils.queryNumEntries(db, table, whereClause,
			        whereArgs);
			if (num == 0) {
				num = db.insert(table, null, updateValues);
				success = num != -1;
			} else {
				if (remColumns != null) {
					for (String colName : remColumns) {
						updateValues.remove(colName);
					}
				}

				db.update(table, updateValues, whereClause, whereArgs);
				return 0;
			}
		}

		return success ? 1 : -1;
	}
}
