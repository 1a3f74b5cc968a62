/*
 * Identifies the device vendor and ROM from system values. The vendor checks read
 * Build.MANUFACTURER directly. The MIUI check instead runs the getprop command through
 * getSystemProperty and tests whether the property came back with a value.
 */
package com.galverix.lockrotationp.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class DeviceInfo {

	/**
	 * Runs getprop for the given name and returns the first line of its output, or null if
	 * starting the process or reading fails. Once started, the process is destroyed in the finally
	 * block.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			// Only the first line is kept, and readLine returns null when the command prints
			// nothing.
			line = input.readLine();
			input.close();
		} catch (Exception ex) {
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return line;
	}

	public static boolean isOppoFamily() {
		try {
			// Matching is done on the upper-cased manufacturer name, so "OnePlus" and "ONEPLUS"
			// both match. The catch returns false if anything here throws.
			if ((Build.MANUFACTURER.toUpperCase(Locale.getDefault()).contains("OPPO"))
				|| (Build.MANUFACTURER.toUpperCase(Locale.getDefault()).contains("ONEPLUS")
					|| Build.MANUFACTURER.toUpperCase(Locale.getDefault()).contains("ONE PLUS"))) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean isSamsung(Context context) {
		return Build.MANUFACTURER.toUpperCase(Locale.getDefault()).contains("SAMSUNG");
	}

	/**
	 * Unlike the upper-cased checks above, this comparison is case-sensitive, so only a name
	 * containing exactly "Meizu" matches.
	 */
	public static boolean isMeizu() {
		return Build.MANUFACTURER.contains("Meizu");
	}

	public static boolean isHuawei() {
		return Build.MANUFACTURER.contains("Huawei");
	}

	/**
	 * A failed getprop call yields null, which TextUtils.isEmpty treats as empty, so the result is
	 * then false.
	 */
	public static boolean isMiui() {

		if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
			return true;
		}
		return false;
	}
}
