/*
 * Settings store that writes to a named private SharedPreferences file and, on request, to the
 * provider, but reads only from the provider. The getters look each key up through
 * SettingsClient.getSetting and record the result in a static cache shared by every instance;
 * syncFromProvider clears that cache. The put methods write locally and push to the provider only
 * when sync is true, while the save methods always push.
 */
package com.galverix.lockrotationp.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.galverix.lockrotationp.support.Logger;

import java.util.HashMap;
import java.util.HashSet;

public class SyncedPreferences {
	private Context context;

	/**
	 * Filled by the getters here and cleared by syncFromProvider.
	 */
	public static HashMap<String, Object> cache = new HashMap<String, Object>();

	public SharedPreferences prefs;

	public SyncedPreferences(Context context, String prefName) {
		try {
			this.context = context;
			// If this throws, the exception is printed and prefs stays null, so later put and save
			// calls fail.
			prefs = this.context.getSharedPreferences(prefName,
			        Context.MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getInt(String key, int defaultValue) {
		String defaultStr = String.valueOf(defaultValue);
		// A stored value that is not an int makes parseInt throw a NumberFormatException to the
		// caller.
		int value = Integer.parseInt(SettingsClient.getSetting(context, key,
		        defaultStr));
		cache.put(key, value);
		return value;
	}

	public Boolean getBoolean(String key, boolean defaultValue) {
		String defaultStr = String.valueOf(defaultValue);
		// The match ignores case: "TRUE" gives true, while "yes" or "1" give false.
		boolean value = SettingsClient.getSetting(context, key, defaultStr)
		        .equalsIgnoreCase("true");
		cache.put(key, value);
		Logger.logDebug("set cached: " + key + "=" + value, new Object[0]);
		return value;
	}

	public String getString(String key, String defaultValue) {
		String value = SettingsClient.getSetting(context, key, defaultValue);
		Logger.logDebug("set cached: " + key + "=" + value, new Object[0]);
		cache.put(key, value);
		return value;
	}

	public void putInt(String key, int value, boolean sync) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously, before the optional provider push.
		editor.commit();
		if (sync) {
			SettingsClient.putSetting(context, key, String.valueOf(value));
		}
	}

	public void putString(String key, String value, boolean sync) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
		if (sync) {
			SettingsClient.putSetting(context, key, value);
		}
	}
	
	public void putStringSet(String key, HashSet<String> values, boolean sync) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(key, values);
		editor.commit();
		if (sync) {
			// The set's toString form, such as "[a, b]", is the bracketed text that
			// syncFromProvider splits back into a set.
			SettingsClient.putSetting(context, key, values.toString());
		}
	}

	public void putBoolean(String key, boolean value, boolean sync) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
		if (sync) {
			SettingsClient.putSetting(context, key, String.valueOf(value));
		}
	}

	public void saveInt(String key, int value) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
		// Unlike putInt, this always updates the provider.
		SettingsClient.putSetting(context, key, String.valueOf(value));
	}

	public void saveString(String key, String value) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
		SettingsClient.putSetting(context, key, value);
	}

	public void saveBoolean(String key, boolean value) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
		SettingsClient.putSetting(context, key, String.valueOf(value));
	}
}
