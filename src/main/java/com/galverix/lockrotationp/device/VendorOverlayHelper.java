package com.galverix.lockrotationp.device;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.IOException;

/**
 * Before API 23, MIUI keeps its own overlay permission: an app op that its permission editor
 * changes.
 */
public class VendorOverlayHelper {

	/**
	 * The hidden app op code of drawing over other apps.
	 */
	private static final int OP_SYSTEM_ALERT_WINDOW = 24;

	public static boolean isSupported() {
		try {
			return BuildProp.load().getProperty("ro.miui.ui.version.name") != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean canDrawOverlays(Context context) {
		try {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Object mode = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
			        .invoke(appOps, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
			return (Integer) mode == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			return false;
		}
	}

	public static Intent getOverlaySettingsIntent(Context context, String packageName) {
		Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
		intent.putExtra("extra_pkgname", packageName);
		return intent;
	}
}
