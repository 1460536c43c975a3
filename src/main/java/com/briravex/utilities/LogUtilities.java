package com.briravex.utilities;

import android.util.Log;

/**
 * Writes to the Android log under the simple class name of the source, which is either an object
 * or a Class.
 */
public class LogUtilities {
	private static String getTag(Object source) {
		Class<?> source_class = (source instanceof Class) ? (Class<?>) source : source.getClass();
		return (source_class.getSimpleName());
	}

	public static void show(Object source, String message) {
		Log.d(getTag(source), message);
	}

	public static void show(Object source, Exception e) {
		Log.e(getTag(source), String.valueOf(e.getMessage()), e);
	}
}
