/*
 * Wraps android.util.Log so each message carries one shared, settable tag and starts with the
 * caller's file, line and method, taken from the stack by CommonUtils.getCallerLocation. Debug,
 * info, error and exception output is written only when debugEnabled is true, while both warning
 * methods always write.
 */
package brimedor;

import android.util.Log;

public class AppLog {

	/**
	 * A compile-time switch: while it is false, logDebug, logError, logException and logInfo do
	 * nothing.
	 */
	public static final Boolean	debugEnabled	= false;
	private static String				tag						= "DORSAVIA";

	public static void logDebug(String data) {
		if (debugEnabled)
			Log.d(getTag(), CommonUtils.getCallerLocation() + "(): " + data);
	}

	public static void logError(String data) {
		if (debugEnabled)
			Log.e(getTag(), CommonUtils.getCallerLocation() + "(): " + data);
	}

	public static void logException(String message, Exception e) {
		if (debugEnabled) {
			Log.e(getTag(), CommonUtils.getCallerLocation() + "(): " + message + ", " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void logInfo(String data) {
		if (debugEnabled)
			Log.i(getTag(), CommonUtils.getCallerLocation() + "(): " + data);
	}

	public static void logWarningWithException(String message, Exception e) {
		Log.w(getTag(), CommonUtils.getCallerLocation() + "(): " + message + ", " + e.getClass().getName() + ": " + e.getMessage());
	}

	public static void logWarning(String data) {
		Log.w(getTag(), CommonUtils.getCallerLocation() + "(): " + data);
	}

	private static String getTag() {
		return tag;
	}

	/**
	 * The field is static, so the new tag applies to all later log calls from any class.
	 */
	public static void setTag(String tag) {
		AppLog.tag = tag;
	}
}
