/*
 * Client-side helpers that read and write settings rows through LockRotationProvider, scoping
 * every query and insert to the MODULE value held in moduleName. getAllSettings loads every row of
 * that module into a KEY-to-VALUE map. getSetting fetches one value with a fallback, and
 * putSetting stores one value through the provider's upsert insert.
 */
package com.galverix.lockrotationp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galverix.lockrotationp.support.Logger;

import java.util.HashMap;

public class SettingsClient {

	public static String moduleName = "LOCKROTATION";

	public static HashMap<String, String> getAllSettings(Context context) {
		HashMap<String, String>  result = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			String[] selectionArgs = { moduleName};
			String[] columns = { "ID", "KEY", "VALUE"};
			// The sort order is null, so the provider orders rows by KEY.
			cursor = context.getContentResolver().query(
			        LockRotationProvider.contentUri, columns,
			        "MODULE = ?", selectionArgs, null, null);
			if (cursor != null) {
				if (cursor.getCount() >= 1) {

					// The cursor starts before the first row, so each pass moves first and then
					// reads, and isLast ends the loop after the final row. If a KEY appears in
					// more than one row, the later row's value wins.
					while (!cursor.isAfterLast()) {
						try {
							cursor.moveToNext();
							String value = cursor.getString(cursor.getColumnIndex("VALUE"));
							result.put(cursor.getString(cursor.getColumnIndex("KEY")), value);
							if (cursor.isLast()) {
								break;
							} else {
								continue;
							}
						} catch (Exception e) {
							Logger.logError("Error when fetch setting: "
							        + e.getMessage());
							break;
						}

					}
				}
			} else {
				// A null cursor yields null, unlike the empty map returned when no rows match.
				result = null;
			}

		} catch (Exception e) {
			// On an exception, the rows read so far are still returned.
			Logger.logError("Error when get all setting: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public static void putSetting(Context context, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("KEY", key);
		values.put("MODULE", moduleName);
		values.put("VALUE", value);

		// An existing MODULE/KEY row is updated rather than duplicated.
		context.getContentResolver()
		        .insert(LockRotationProvider.contentUri, values);
	}

	/**
	 * Get setting from database
	 * 
	 * @param context
	 *            Context of calling activity
	 * @param setting
	 *            Name of setting
	 * @return Value of the setting, or defaultValue if none is stored
	 */
	public static String getSetting(Context context, String setting,
	        String defaultValue) {
		String value = defaultValue;
		Cursor cursor = null;
		try {
			String[] selectionArgs = { moduleName, setting };
			String[] columns = { "ID", "KEY", "VALUE"};
			cursor = context.getContentResolver().query(
			        LockRotationProvider.contentUri, columns,
			        "MODULE = ? AND KEY = ?", selectionArgs, null, null);
			if (cursor != null) {
				if (cursor.getCount() < 1) {
					return value;
				}
				while (!cursor.isAfterLast()) {
					cursor.moveToNext();
					String storedValue = cursor.getString(cursor
					        .getColumnIndex("VALUE"));
					// Null or empty stored values count as missing: the loop takes the first
					// non-empty value, and otherwise defaultValue is returned.
					if (storedValue != null && !storedValue.equals("")) {
						value = storedValue;
						break;
					}
				}
			}

		} catch (Exception e) {
			Logger.logError("Error when get setting: " + setting + "= "
			        + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return value;
	}
}
