/*
 * Answers whether the app may draw overlay windows and builds the intent for the matching settings
 * screen. A static initializer picks one OverlayApi strategy when the class loads, checking the
 * platform version first and then vendor probes. The two public static methods forward to that
 * strategy. The strategies share behaviour by inheriting from DefaultOverlay, which checks the
 * SYSTEM_ALERT_WINDOW grant, returns a null settings intent and offers an app-details intent
 * helper.
 */
package com.galverix.lockrotationp.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public final class OverlayPermission {

	/**
	 * Assigned by the static block below and not final, so code in this package can reassign it.
	 */
	static OverlayApi impl;

	interface OverlayApi {

		public Intent createSettingsIntent(Context context, String packageName);

		public boolean canDrawOverlays(Context context);
	}

	/**
	 * From API 23, the platform overlay check and the per-package overlay permission screen
	 * replace the manifest-permission check.
	 */
	@TargetApi(23)
	static class MarshmallowOverlay extends DefaultOverlay {

		@Override
		public boolean canDrawOverlays(Context context) {
			return Settings.canDrawOverlays(context);
		}

		@Override
		public Intent createSettingsIntent(Context context, String packageName) {
			return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
		}
	}

	/**
	 * Keeps the default permission check but sends the user to the app's details page instead of
	 * returning a null intent.
	 */
	static class SmartBarOverlay extends OverlayBase {

		@Override
		public Intent createSettingsIntent(Context context, String packageName) {
			return this.getAppDetailsIntent(context, packageName);
		}
	}

	/**
	 * Delegates both the check and the settings intent to VendorOverlayHelper.
	 */
	static class VendorOverlay extends OverlayBase {

		@Override
		public boolean canDrawOverlays(Context context) {
			return VendorOverlayHelper.canDrawOverlays(context);
		}

		@Override
		public Intent createSettingsIntent(Context context, String packageName) {
			return VendorOverlayHelper.getOverlaySettingsIntent(context, packageName);
		}
	}

	static class OverlayBase extends DefaultOverlay {
	}

	static class DefaultOverlay implements OverlayApi {

		@Override
		public boolean canDrawOverlays(Context context) {
			return ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
		}

		@Override
		public Intent createSettingsIntent(Context context, String packageName) {
			// A null result means no settings screen is offered. getIntent passes this null
			// straight to callers, so they must check it.
			return null;
		}

		/**
		 * Builds an intent for the system application-details screen of the given package, for
		 * example the data "package:com.example.app".
		 */
		public Intent getAppDetailsIntent(Context context, String packageName) {

			Uri packageUri = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			return intent;
		}
	}

	// Pick the implementation matching the platform version or device vendor
	static {
		// The version check comes first, so on API 23 and later the vendor probes are never
		// consulted. Among the vendor paths, the SmartBar probe is tried before
		// VendorOverlayHelper.isSupported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			impl = new MarshmallowOverlay();
		} else if (SmartBarDetector.hasSmartBar()) {
			impl = new SmartBarOverlay();
		} else if (VendorOverlayHelper.isSupported()) {
			impl = new VendorOverlay();
		} else {
			impl = new DefaultOverlay();
		}
	}

	/**
	 * May return null when DefaultOverlay is the active strategy.
	 */
	public static Intent getIntent(Context context, String packageName) {
		return impl.createSettingsIntent(context, packageName);
	}

	public static boolean canDrawOverlays(Context context) {
		return impl.canDrawOverlays(context);
	}
}
