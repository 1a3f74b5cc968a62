/*
 * Probes Build by reflection for a public method named hasSmartBar. Finding the method gives true;
 * the method is never called.
 */
package com.galverix.lockrotationp.device;

import android.os.Build;

import java.lang.reflect.Method;

public class SmartBarDetector {

	public static boolean hasSmartBar() {
		try {
			Method method = Build.class.getMethod("hasSmartBar");
			return method != null;
		} catch (Exception e) {
			// Method not present on this build
		}
		return false;
	}
}
