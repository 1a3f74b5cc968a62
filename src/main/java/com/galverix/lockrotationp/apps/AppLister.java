/*
 * Answers package-manager queries about installed apps. listLaunchableApps finds the activities
 * that handle the launcher intent, drops system apps unless asked and drops labels without the
 * keyword, then sorts by label and returns package names. getAppLabel and getAppIcon look up one
 * package, with an empty label or the platform's default icon when the package is unknown.
 */
package com.galverix.lockrotationp.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLister {

    private Context context;

    public AppLister(Context context) {
        this.context = context;
    }

    /**
     * An unknown package falls back to the platform's default app icon, so callers get a drawable
     * and no exception.
     */
    public Drawable getAppIcon(String packageName) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        }
        return icon;
    }

    /**
     * Get the list of all launchable activities in the phone
     *
     * @return the package names of the matching applications
     */
    public List<String> listLaunchableApps(boolean showSystem, String keyword) {
        List<String> packageNames = new ArrayList<>();

        List<AppEntry> apps = new ArrayList<AppEntry>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);

        PackageManager pm = context.getPackageManager();
        // A null or blank keyword turns filtering off. Otherwise " Cam " becomes "cam" and matches
        // the stored label "camera".
        boolean showAllPackage = keyword == null || keyword.trim().isEmpty();
        if (!showAllPackage) {
            keyword = keyword.trim().toLowerCase();
        }
        for (ResolveInfo info : resolveInfos) {
            // A system app is one whose FLAG_SYSTEM bit is set.
            if (!showSystem && isSystemApp(info))
                continue;
            AppEntry appEntry = new AppEntry(pm, info);
            if (!showAllPackage && !appEntry.getLabel().contains(keyword))
                continue;
            apps.add(appEntry);
        }

        // sorting the list by application label in alphabetical order
        Collections.sort(apps, new LabelComparator());

        for (AppEntry appEntry : apps) {
            // There is one entry for each launcher activity, so a package with two such activities
            // appears twice.
            packageNames.add(appEntry.getInfo().activityInfo.applicationInfo.packageName);
        }

        return packageNames;

    }

    public boolean isSystemApp(ResolveInfo info) {
        return (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    // getting application label
    public String getAppLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return (String) packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the package is not found: the stack trace is printed and an empty label is
        // returned.
        return "";
    }
}
