/*
 * Starts the activity that the package manager names first for the app's launcher intent, then
 * runs its queued main-thread work. It then prints the title, the state of the action bar service
 * switch, the whole preference tree and any warnings or errors logged along the way. It asserts
 * nothing, so the output has to be read by eye.
 */
package com.galverix.lockrotationp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher would (the manifest's launcher activity) and prints what the
 * screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is taken; if there is none, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // The resolved component is written into the intent, so the built activity receives the
        // same explicit intent a launcher would send.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Work posted during setup, such as popups or preference loading, runs only once the
        // looper is idled.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        Switch serviceSwitch = (Switch) activity.findViewById(R.id.switchForActionBar);
        System.out.println("Service switch: " + (serviceSwitch == null ? "missing" : serviceSwitch.isChecked() ? "on" : "off"));
        PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs);
        print(prefs.getPreferenceScreen(), "");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // WARN and the levels above it, ERROR and ASSERT, are printed.
            if (item.type >= Log.WARN) {
                System.out.println("Log: " + item.tag + ": " + item.msg);
            }
        }
    }

    /**
     * Walks the tree depth first and indents each nested group by two more spaces. A summary is
     * appended after a dash only when one is set.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle()
                    + (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
