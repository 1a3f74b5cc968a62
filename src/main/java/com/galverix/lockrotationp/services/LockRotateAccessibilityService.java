/*
 * Watches window-state changes through the accessibility framework and reports foreground package
 * switches to MainService. When the foreground package differs from the last one seen, it stores
 * the package in the shared preferences and broadcasts it with a custom action. onServiceConnected
 * must run first, because it loads the static preferences object and narrows event delivery to
 * window-state changes. Both callbacks start the main service when the START_SERVICE_MANUALLY flag
 * is set.
 */
package com.galverix.lockrotationp.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.galverix.lockrotationp.support.AppUtils;
import com.galverix.lockrotationp.support.Logger;
import com.galverix.lockrotationp.provider.LockRotationApp;
import com.galverix.lockrotationp.provider.SyncedPreferences;

import java.util.HashMap;

public class LockRotateAccessibilityService extends AccessibilityService {
    /**
     * Compared with each new package so that a broadcast goes out only on a change; being static,
     * it is shared by every instance of this service in the process.
     */
    private static String lastPackage = "";
    private static SyncedPreferences preferences;

    /**
     * Returns null when the package manager has no activity for the component; the caller uses
     * that null to skip window events that don't come from an activity.
     */
    private ActivityInfo findActivityInfo(ComponentName componentName) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return activityInfo;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    if (preferences.getBoolean("START_SERVICE_MANUALLY", false)) {
                        LockRotationApp.startService(new HashMap<>());
                    }
                    // If the event carries no package or class name, toString throws and the outer
                    // catch only logs.
                    ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
                    boolean isActivity = findActivityInfo(componentName) != null;
                    if (isActivity && AppUtils.isServiceRunning(getApplicationContext(), MainService.class)) {
                        String shortComponentName = componentName.flattenToShortString();
                        // flattenToShortString gives "package/class", so the part before the slash
                        // is the package, e.g. "com.example/.Main" yields "com.example".
                        String currPackage = shortComponentName.split("/")[0];
                        // Switching between activities of the same app sends nothing; only package
                        // changes are reported.
                        if (!currPackage.equals(lastPackage)) {
                            preferences.saveString("KEY_CURRENT_PACKAGE", currPackage);
                            lastPackage = currPackage;
                            Intent intent = new Intent();
                            intent.setAction("com.galverix.lockrotation.CUSTOM_ACTION_CHANGE_ACTIVITY");
                            intent.putExtra("package_name", currPackage);
                            // MainService's receiver reads the "package_name" extra to look up the
                            // orientation setting for that app.
                            sendBroadcast(intent);
                        }
                    }
            }
        } catch (Exception e) {
            Logger.logError("onAccessibilityEvent: " + e.getMessage());
        }
    }

    @Override
    public void onInterrupt() {
        Logger.logInfo("EyeCare accesibility is interupted!");
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        try {
            // The static preferences field is set here, and onAccessibilityEvent depends on it
            // having been set.
            preferences = ((LockRotationApp) getApplication()).getSettings();
            final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16, hence this guard and the
            // InlinedApi suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
            setServiceInfo(info);
            if (preferences.getBoolean("START_SERVICE_MANUALLY", false)) {
                LockRotationApp.startService(new HashMap<>());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
}
