/*
 * Application subclass that holds process-wide settings state and moves settings between the app's
 * private SharedPreferences file and the LockRotationProvider table. onCreate stores the
 * application context in a static field that the static startService and stopService methods need,
 * so those methods work only after onCreate has run. syncFromProvider copies provider rows into
 * local preferences and infers each value's type from its text. syncToProvider pushes each local
 * entry whose text differs from the provider. The sync methods are synchronized on the instance,
 * and the service methods are synchronized on the class.
 */
package com.galverix.lockrotationp.provider;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galverix.lockrotationp.services.MainService;
import com.galverix.lockrotationp.support.AppUtils;
import com.galverix.lockrotationp.support.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LockRotationApp extends Application {
	/**
	 * Shared by getOrCreateSettings, getSettings, onCreate and syncToProvider; onCreate and
	 * syncToProvider replace it with a fresh instance over the same preferences file.
	 */
	private static SyncedPreferences settings;
	private static Context appContext;

	/**
	 * Creates the instance only when onCreate has not yet set it; later calls return the same
	 * object, whatever context is passed.
	 */
	public static SyncedPreferences getOrCreateSettings(Context context) {
		if (settings == null)
			settings = new SyncedPreferences(context,
			        "com.galverix.lockrotation.settings");
		return settings;
	}

	/**
	 * Start service in background
	 */
	public synchronized static void startService(Map<String, Boolean> intentParams) {
		// Nothing happens when the service is already running, so extras are delivered only on a
		// fresh start.
		boolean isRunning = AppUtils.isServiceRunning(appContext, MainService.class);
		if (!isRunning) {
			Intent serviceIntent = new Intent(appContext, MainService.class);
			if (intentParams != null && !intentParams.isEmpty()) {
				for (String key : intentParams.keySet()) {
					// Each map entry becomes a boolean extra under its own key.
					serviceIntent.putExtra(key, intentParams.get(key));
				}
			}
			appContext.startService(serviceIntent);
			SyncedPreferences session = new SyncedPreferences(appContext,
			        "com.galverix.lockrotation.settings");
			// saveBoolean writes both the local preferences and the provider row, so other readers
			// of the provider can see the flag.
			session.saveBoolean("START_SERVICE_MANUALLY", true);
			AppUtils.refreshServiceState(appContext);
		}
	}
	
	/**
	 * True only when the whole string parses as a 32-bit int: "12" and "-3" pass, while "1.5", ""
	 * and "99999999999" (overflow) fail.
	 */
	private boolean isInteger(String value){
	    boolean rs = true;
	    try{
	       Integer.parseInt(value);
	    }catch(Exception exp){
	    	rs = false;
	    }
	    return rs;
	}
	
	/**
	 * Stop running service
	 */
	public synchronized static void stopService() {
		SyncedPreferences session = new SyncedPreferences(appContext,
		        "com.galverix.lockrotation.settings");
		// The flag is cleared and the state refreshed before the stop request, whereas
		// startService records the flag after starting.
		session.saveBoolean("START_SERVICE_MANUALLY", false);
		AppUtils.refreshServiceState(appContext);
		Intent serviceIntent = new Intent(appContext, MainService.class);
		appContext.stopService(serviceIntent);
	}

	/**
	 * syncToProvider never pushes a key listed here.
	 */
	public static List<String> excludedKeys = new ArrayList<String>();

	public synchronized void syncFromProvider() {
		try{
			// Dropping the static cache first discards any values that SyncedPreferences getters
			// cached before this sync.
			SyncedPreferences.cache.clear();
			HashMap<String, String> providerSettings = SettingsClient
			        .getAllSettings(getApplicationContext());
			SyncedPreferences localSettings = new SyncedPreferences(
			        getApplicationContext(), "com.galverix.lockrotation.settings");
			// Snapshot of the local values taken before any writes; the branches below compare
			// against it to skip keys whose value is unchanged.
			Map<String, ?> allKeys = localSettings.prefs.getAll();
	
			if (providerSettings != null) {
				// The first matching rule picks the type: an empty key is stored as a string,
				// "true"/"false" as a boolean, an int as an int (except icon_position and
				// icon_duration, which stay strings), bracketed text as a string set, and anything
				// else as a string. Every write passes sync=false, so the value is not sent back
				// to the provider.
				for (String key : providerSettings.keySet()) {
					String valueStr = providerSettings.get(key);
					try {
						if(key.equals("")){
							if (allKeys.containsKey(key)
					                && allKeys.get(key) != null
					                &&  allKeys.get(key).equals(valueStr))
								continue;
							localSettings.putString(key, valueStr, false);
						}else if (valueStr != null && (valueStr.equals("true") || valueStr.equals("false"))) {
							if (allKeys.containsKey(key)
					                && allKeys.get(key) != null
					                && Boolean.parseBoolean(allKeys.get(key)
					                        .toString()) == Boolean.parseBoolean(valueStr))
								continue;
							localSettings.putBoolean(key, Boolean.parseBoolean(valueStr), false);
						}else if(valueStr != null && isInteger(valueStr) && !key.equals("icon_position") && !key.equals("icon_duration")){
							if (allKeys.containsKey(key)
					                && allKeys.get(key) != null
					                && Integer.parseInt(allKeys.get(key)
					                        .toString()) == Integer.parseInt(valueStr))
								continue;
							localSettings.putInt(key, Integer.parseInt(valueStr), false);
						}else if(valueStr != null && valueStr.trim().startsWith("[") && valueStr.endsWith("]")){
							// A trimmed length of 2 means "[]", which is stored as an empty set.
							// For "[a, b]", the inner text "a, b" is split on commas and each
							// piece is trimmed, giving {"a","b"}. This branch writes without
							// comparing against the old value.
							if(valueStr.trim().length() > 2){
								HashSet<String> values = new HashSet<String>();
		        				String valStr = valueStr.trim().substring(1,valueStr.trim().length() - 1);
		        				String[] valArr = valStr.split(",");
		        				for(int i=0;i<valArr.length;i++){
		        					values.add(valArr[i].trim());
		        				}
		        				localSettings.putStringSet(key, values,false);
							}else{
								localSettings.putStringSet(key, new HashSet<String>(),false);
							}
						}else{
							if (allKeys.containsKey(key)
					                && allKeys.get(key) != null
					                && allKeys.get(key).equals(valueStr))
								continue;
							localSettings.putString(key, valueStr, false);
						}
					} catch (Exception e) {
						// A failure on one key is logged, and the loop moves on to the next key.
						Logger.logError("syncProvider inner exception: "
						        + e.getMessage());
					}
				}
			}else{
				Logger.logError("syncProvider:can not get all setting");
			}
		}catch(Exception e){
			Logger.logError("syncProvider exception: "
			        + e.getMessage());
		}
	}

	public synchronized void syncToProvider() {
		try {
			// Replaces the shared static instance as a side effect.
			settings = new SyncedPreferences(getApplicationContext(),
			        "com.galverix.lockrotation.settings");
			Map<String, ?> allKeys = settings.prefs.getAll();
			HashMap<String, String> providerSettings = SettingsClient
			        .getAllSettings(getApplicationContext());
			// If getAllSettings returned null, the first containsKey call throws and the outer
			// catch logs it, so nothing is pushed.
			for (Map.Entry<String, ?> keyVal : allKeys.entrySet()) {
				if (excludedKeys.contains(keyVal.getKey().toString())) {
					continue;
				}
				if (keyVal.getValue() == null) {
					continue;
				}
				// Values are compared as text. A string set's toString form, such as "[a, b]", is
				// the text that syncFromProvider parses back into a set.
				if (!providerSettings.containsKey(keyVal.getKey().toString())
				        || providerSettings.get(keyVal.getKey().toString()) == null
				        || !providerSettings.get(keyVal.getKey().toString()).toString()
				                .equals(keyVal.getValue().toString())) {
					SettingsClient.putSetting(getApplicationContext(),
					        keyVal.getKey().toString(), keyVal.getValue()
					                .toString());
				}
			}
		} catch (Exception e) {
			Logger.logError("syncSharedPref: " + e.getMessage());
		}
	}

	public SyncedPreferences getSettings() {
		return settings;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both statics are set here, and startService and stopService depend on appContext being
		// non-null.
		settings = new SyncedPreferences(getApplicationContext(),
		        "com.galverix.lockrotation.settings");
		appContext = getApplicationContext();
	}
}
