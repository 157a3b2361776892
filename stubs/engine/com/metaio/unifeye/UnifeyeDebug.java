package com.metaio.unifeye;

import android.util.Log;

/**
 * Stand-in for the AR engine's debug logger: writes to the Android log under one tag.
 */
public class UnifeyeDebug
{
	public static final String TAG = "AREngine";

	public static void log(String message)
	{
		Log.d(TAG, message);
	}

	/** @param priority an android.util.Log priority, e.g. Log.WARN */
	public static void log(int priority, String message)
	{
		Log.println(priority, TAG, message);
	}

	public static void printStackTrace(int priority, Exception e)
	{
		Log.println(priority, TAG, Log.getStackTraceString(e));
	}
}
