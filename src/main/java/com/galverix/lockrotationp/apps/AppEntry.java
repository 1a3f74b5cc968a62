/*
 * Pairs a resolved launcher activity with its application label, lowercased once here so that
 * search and sorting ignore case.
 */
package com.galverix.lockrotationp.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class AppEntry {

	private ResolveInfo info;
	private String label;

	public AppEntry(PackageManager pm, ResolveInfo info) {
		this.info = info;
		label = loadLabel(pm, info.activityInfo.applicationInfo).toLowerCase();
	}

	/**
	 * A null ApplicationInfo gives an empty label.
	 */
	private String loadLabel(PackageManager pm, ApplicationInfo applicationInfo) {
		return (applicationInfo != null ? (String) pm
				.getApplicationLabel(applicationInfo) : "");
	}

	public ResolveInfo getInfo() {
		return info;
	}

	public String getLabel() {
		return label;
	}
}
