/*
 * Forwards each call unchanged to android.util.Log at the matching priority; errorWithThrowable
 * also passes the Throwable so its stack trace is logged.
 */
package com.soltenix.android.ballroll.util;

import android.util.Log;

public class Logger {
	
    public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void errorWithThrowable(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
