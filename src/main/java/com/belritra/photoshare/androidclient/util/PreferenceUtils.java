/*
 * Reads and writes typed values in one private SharedPreferences file named "settings".
 * initUtility must run first, since every call goes through the static preferences field. Each
 * setter commits on its own. Doubles are stored as their raw long bits, because SharedPreferences
 * has no double type.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	private static final String PREFERENCE_FILE_NAME = "settings";

	private static SharedPreferences preferences;

	public static void initUtility(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE);
	}

	public static int getInteger(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static int getInteger(String key) {
		return getInteger(key, -1);
	}

	public static long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public static long getLong(String key) {
		return preferences.getLong(key, -1L);
	}

	public static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static String getString(String key) {
		return getString(key, "");
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static double getDouble(String key, double defValue) {
		// A missing key returns the default unchanged, because it round-trips through its own
		// bits. A key written by setLong is read back as reinterpreted bits.
		return Double.longBitsToDouble(getLong(key,
				doubleToLong(defValue)));
	}

	public static double getDouble(String key) {
		// The -1f default widens to exactly -1.0.
		return getDouble(key, -1f);
	}

	public static void setInteger(String key, Integer value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static void setString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static void setLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public static void setDouble(String key, double value) {
		preferences.edit().putLong(key, doubleToLong(value)).commit();
	}

	public static void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static void remove(String key) {
		preferences.edit().remove(key).commit();
	}

	/**
	 * Changes made through this editor are not saved until the caller commits or applies them.
	 */
	public static SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	public static long doubleToLong(double value) {
		return Double.doubleToRawLongBits(value);
	}

}
