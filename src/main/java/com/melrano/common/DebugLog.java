/*
 * Forwards tagged messages to the Android log at five levels, each gated by its own static flag. A
 * null tag or message is replaced with placeholder text, so Log never receives null.
 */
package com.melrano.common;

import android.util.Log;

/* Simple class just to have LOG level in one place.
 */

public class DebugLog {

	/**
	 * Placeholders passed to Log in place of a null tag or a null message.
	 */
	private static final String NULL_TAG  = "Null tag";
	private static final String NULL_MSG  = "Null msg";

	/**
	 * Per-level gates: when a flag is false, the matching method returns without logging.
	 */
	private static boolean VERBOSE_LOG_ENABLED = true;
	private static boolean   DEBUG_LOG_ENABLED = true;
	private static boolean    INFO_LOG_ENABLED = true;
	private static boolean    WARN_LOG_ENABLED = true;
	private static boolean   ERROR_LOG_ENABLED = true;	

	public static void verbose(String tag, String msg) {
		if ( VERBOSE_LOG_ENABLED ) {
			Log.v((tag == null) ? NULL_TAG : tag, (msg == null) ? NULL_MSG : msg);
		}
	}

	public static void debug(String tag, String msg) {
		if ( DEBUG_LOG_ENABLED ) {
			Log.d((tag == null) ? NULL_TAG : tag, (msg == null) ? NULL_MSG : msg);
		}
	}

	public static void info(String tag, String msg) {
		if ( INFO_LOG_ENABLED ) {
			Log.i((tag == null) ? NULL_TAG : tag, (msg == null) ? NULL_MSG : msg);
		}
	}

	public static void warn(String tag, String msg) {
		if ( WARN_LOG_ENABLED ) {
			Log.w((tag == null) ? NULL_TAG : tag, (msg == null) ? NULL_MSG : msg);
		}
	}

	public static void error(String tag, String msg) {
		if ( ERROR_LOG_ENABLED ) {
			Log.e((tag == null) ? NULL_TAG : tag, (msg == null) ? NULL_MSG : msg);
		}
	}

}
