/*
 * Keeps an in-memory copy of the default shared preferences so reads never touch storage, and
 * spreads each write through a package-scoped broadcast. initialize must run first, since every
 * getter reads only the static map and otherwise returns the caller's default. Each put updates
 * the map, commits to storage unless read-only mode is on, then broadcasts the key, the value's
 * class name and its string form. A receiver passes that intent to getFromIntent to apply the same
 * change to its own copy of the map. Removals, including those made by the one-time getters, are
 * not broadcast.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class CachedSharedPreferences {
	public static final String ACTION_PREFERENCES_CHANGED = CachedSharedPreferences.class.getName() + ".PREFERENCES_CHANGED",
			EXTRA_PREFERENCE_NAME = "name",
			EXTRA_PREFERENCE_TYPEOF = "type",
			EXTRA_PREFERENCE_VALUE = "value";
	
	/**
	 * Values keep the boxed type they were stored with, which the typed getters cast back.
	 */
	private static Map<String, Object> iMap = new HashMap<String, Object>();
	/**
	 * When true, writes and removals change only the cache, while puts still broadcast.
	 */
	private static boolean iReadOnly = false;
	
	@SuppressWarnings("unchecked")
	public static void initialize(Context context) {
		Map<String, ?> map = getPreferences(context).getAll();
		// Copies every stored entry, overwriting cached values with the same key; nothing already
		// cached is cleared.
		for (Map.Entry<String, ?> entry : map.entrySet()) iMap.put(entry.getKey(), entry.getValue());
	}
	
	private static SharedPreferences getPreferences(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }

	private static void onChanged(Context context, String key, Object value) {
		Intent intent = new Intent(ACTION_PREFERENCES_CHANGED);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_PREFERENCE_NAME, key);
		LogUtilities.show(CachedSharedPreferences.class, String.format("Notifying new value of '%s', that is set to: %s", key, value));
		// A null value is sent with an empty type and no value extra, which getFromIntent turns
		// into a removal.
		if (value == null) intent.putExtra(EXTRA_PREFERENCE_TYPEOF, "");
		else intent.putExtra(EXTRA_PREFERENCE_TYPEOF, value.getClass().getName()).putExtra(EXTRA_PREFERENCE_VALUE, value.toString());
		context.sendBroadcast(intent);
	}
	
	public static void setReadOnly(boolean readonly) { iReadOnly = readonly; }
	
	/**
	 * Returns the key named in the intent, or null when it carries none. A type other than the
	 * five handled below leaves the cached value for that key unchanged.
	 */
	public static String getFromIntent(Intent intent) {
		String key = intent.getStringExtra(EXTRA_PREFERENCE_NAME);
		if (key != null) {
			String typeof = intent.getStringExtra(EXTRA_PREFERENCE_TYPEOF);
			if (typeof == null) iMap.remove(key);
			else {
				String value = intent.getStringExtra(EXTRA_PREFERENCE_VALUE);
				LogUtilities.show(CachedSharedPreferences.class, String.format("New value for '%s' is set to: %s", key, value));
				if (value == null) iMap.remove(key);
				else {
					if (Boolean.class.getName().equals(typeof)) iMap.put(key, Boolean.parseBoolean(value));
					else if (Integer.class.getName().equals(typeof)) iMap.put(key, Integer.parseInt(value));
					else if (Long.class.getName().equals(typeof)) iMap.put(key, Long.parseLong(value));
					else if (String.class.getName().equals(typeof)) iMap.put(key, value);
					else if (Float.class.getName().equals(typeof)) iMap.put(key, Float.parseFloat(value));
				}
			}
		}
		return key;
	}
	
	public static boolean getBoolean(Context context, String key, boolean value) {
		// A key cached under a different type makes the cast throw ClassCastException.
		return (iMap.containsKey(key)) ? ((Boolean)iMap.get(key)).booleanValue() : value;
	}
	
	/**
	 * Reads the value, then removes the key from the cache and, unless read-only, from storage, so
	 * the next read gives the default.
	 */
	public static boolean getOneTimeBoolean(Context context, String key, boolean value) {
		value = getBoolean(context, key, value);
		removeKey(context, key);
		return value;
	}
	
	public static void putBoolean(Context context, String key, boolean value) {
		iMap.put(key, value);
		// commit writes synchronously, so storage is updated before the broadcast goes out.
		if (!iReadOnly) getPreferences(context).edit().putBoolean(key, value).commit();
		onChanged(context, key, value);
	}
	
	public static int getInteger(Context context, String key, int value) {
		return (iMap.containsKey(key)) ? ((Integer)iMap.get(key)).intValue() : value;
	}
	
	public static int getOneTimeInteger(Context context, String key, int value) {
		value = getInteger(context, key, value);
		removeKey(context, key);
		return value;
	}
	
	public static void putInteger(Context context, String key, int value) {
		iMap.put(key, value);
		if (!iReadOnly) getPreferences(context).edit().putInt(key, value).commit();
		onChanged(context, key, value);
	}
	
	public static long getLong(Context context, String key, long value) {
		return (iMap.containsKey(key)) ? ((Long)iMap.get(key)).longValue() : value;
	}
	
	public static long getOneTimeLong(Context context, String key, long value) {
		value = getLong(context, key, value);
		removeKey(context, key);
		return value;
	}

	public static void putLong(Context context, String key, long value) {
		iMap.put(key, value);
		if (!iReadOnly) getPreferences(context).edit().putLong(key, value).commit();
		onChanged(context, key, value);
	}
		
	public static String getString(Context context, String key, String value) {
		return (iMap.containsKey(key)) ? (String)iMap.get(key) : value;
	}
	
	public static String getOneTimeString(Context context, String key, String value) {
		value = getString(context, key, value);
		removeKey(context, key);
		return value;
	}
	
	public static void putString(Context context, String key, String value) {
		iMap.put(key, value);
		if (!iReadOnly) getPreferences(context).edit().putString(key, value).commit();
		onChanged(context, key, value);
	}
	
	public static float getFloat(Context context, String key, float value) {
		return (iMap.containsKey(key)) ? ((Float)iMap.get(key)).floatValue() : value;
	}
	
	public static float getOneTimeFloat(Context context, String key, float value) {
		value = getFloat(context, key, value);
		removeKey(context, key);
		return value;
	}
	
	public static void putFloat(Context context, String key, float value) {
		iMap.put(key, value);
		if (!iReadOnly) getPreferences(context).edit().putFloat(key, value).commit();
		onChanged(context, key, value);
	}

	public static boolean hasKey(Context context, String key) {
		return iMap.containsKey(key);
	}
	
	/**
	 * No broadcast is sent, so copies of the cache kept by receivers still hold the key.
	 */
	public static void removeKey(Context context, String key) {
		iMap.remove(key);
		if (!iReadOnly) getPreferences(context).edit().remove(key).commit();
	}
}
