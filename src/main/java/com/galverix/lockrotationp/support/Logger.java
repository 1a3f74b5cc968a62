/*
 * Wraps android.util.Log in static helpers that swallow every exception, so logging never
 * propagates a failure to the caller. Each leveled method first passes the raw format string to
 * logDebug(String), which writes under its own tag only while debugEnabled is set. It then writes
 * the formatted message under LockRotationP, or LockRotationP/ plus a caller tag, when
 * Log.isLoggable allows that level.
 */
package com.galverix.lockrotationp.support;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	/**
	 * Only logDebug(String) reads this switch; the other methods depend on Log.isLoggable instead.
	 */
	public static boolean debugEnabled = false;

	@SuppressLint("SimpleDateFormat")
	public static void logDebug(String message) {

		try {
			if (debugEnabled) {
				Date currentTime = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
				sdf.format(currentTime);
				// Logs the message verbatim, with no argument formatting, under a tag separate
				// from the leveled methods.
				Log.d("LockRotationP/ACME", message);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * The message is logged unformatted, and the exception's stack trace is attached only to the
	 * error-level entry.
	 */
	public static void logException(String message, Exception ex) {

		try {
			logDebug(message);
			if (Log.isLoggable("LockRotationP", Log.ERROR)) {
				Log.e("LockRotationP", message,ex);
			}
		} catch (Exception exx) {

		}
	}

	public static void logDebug(String tag, String format, Object... args) {

		try {
			logDebug(format);

			// Loggability is checked for the base tag rather than the combined tag that is
			// written, so a level set only on LockRotationP/tag does not enable this output.
			if (Log.isLoggable("LockRotationP", Log.DEBUG)) {
				// With no arguments, the format is logged as is, so a literal % is harmless. With
				// arguments, a mismatched format throws, and the catch drops the entry silently.
				Log.d("LockRotationP/" + tag, args == null || args.length == 0 ? format : String.format(format, args));
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * A call with a single String argument resolves to logDebug(String) rather than this varargs
	 * overload, so such a call never reaches the isLoggable path.
	 */
	public static void logDebug(String format, Object... args) {

		try {
			logDebug(format);

			if (Log.isLoggable("LockRotationP", Log.DEBUG)) {
				Log.d("LockRotationP", args == null || args.length == 0 ? format : String.format(format, args));
			}
		} catch (Exception ex) {

		}
	}

	public static void logInfo(String tag, String format, Object... args) {

		try {
			logDebug(format);

			if (Log.isLoggable("LockRotationP", Log.INFO)) {
				Log.i("LockRotationP/" + tag, args == null || args.length == 0 ? format : String.format(format, args));
			}
		} catch (Exception ex) {

		}
	}

	public static void logInfo(String format, Object... args) {

		try {
			logDebug(format);

			if (Log.isLoggable("LockRotationP", Log.INFO)) {
				Log.i("LockRotationP", args == null || args.length == 0 ? format : String.format(format, args));
			}
		} catch (Exception ex) {

		}
	}

	public static void logWarning(String tag, String format, Object... args) {

		try {
			logDebug(format);

			if (Log.isLoggable("LockRotationP", Log.WARN)) {
				Log.w("LockRotationP/" + tag, args == null || args.length == 0 ? format : String.format(format, args));
			}
		} catch (Exception ex) {

		}
	}

	public static void logWarning(String format, Object... args) {

		try {
			logDebug(format);

			if (Log.isLoggable("LockRotationP", Log.WARN)) {
				Log.w("LockRotationP", args == null || args.length == 0 ? format : String.format(format, args));
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Unlike logException, no throwable is attached, so no stack trace appears.
	 */
	public static void logError(String format, Object... args) {

		try {
			logDebug(format);

			if (Log.isLoggable("LockRotationP", Log.ERROR)) {
				Log.e("LockRotationP", args == null || args.length == 0 ? format : String.format(format, args));
			}

		} catch (Exception ex) {

		}
	}
}
