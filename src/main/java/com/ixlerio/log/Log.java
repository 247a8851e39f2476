/*
 * Wraps android.util.Log behind one static switch. While isPrintLog is false, every method skips
 * the platform call and returns NOT_PRINT_LOG.
 */
package com.ixlerio.log;

public class Log {
	
	/**
	 * Set to true to pass calls through to android.util.Log.
	 */
	private static boolean isPrintLog = false;
	
	/**
	 * Value returned in place of the platform call's result whenever logging is off.
	 */
	private static int NOT_PRINT_LOG = 0;
	
	public static int v(String tag, String msg) {
		return isPrintLog?android.util.Log.v(tag, msg):NOT_PRINT_LOG;
	}
	
	public static int d(String tag, String msg) {
		return isPrintLog?android.util.Log.d(tag, msg):NOT_PRINT_LOG;
	}
	
	public static int i(String tag, String msg) {
		return isPrintLog?android.util.Log.i(tag, msg):NOT_PRINT_LOG;
	}
	
	public static int e(String tag, String msg) {
		return isPrintLog?android.util.Log.e(tag, msg):NOT_PRINT_LOG;
	}
	
	public static int w(String tag, String msg) {
		return isPrintLog?android.util.Log.w(tag, msg):NOT_PRINT_LOG;
	}

}
