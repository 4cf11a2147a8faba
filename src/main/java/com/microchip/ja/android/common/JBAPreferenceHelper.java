/*
 * Persists booleans, strings and lists of strings in the app-private SharedPreferences file
 * "pref", and each write commits its own edit. A list under key K is stored flat, with its length
 * under "K->Size" and each item under "K->0", "K->1" and so on. SetIPAddressArray writes that
 * layout, getIpAddressArray reads it back, and removeIpAddress sets the size to zero and deletes
 * item keys. When the context is null, every method does nothing or returns a default: false, ""
 * or null.
 */
package com.microchip.ja.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * This class is to store, retrieve and remove values and IP Address lists from key-value pairs.
 */

public class JBAPreferenceHelper {

	/**
	 * All values share this one preferences file, so keys must not clash across the booleans,
	 * strings and lists stored here.
	 */
	private static final String FILE_NAME = "pref";
	private Context mContext;
	private static final String TAG = JBAPreferenceHelper.class
			.getSimpleName();

	public static void storeBooleanValue(Context context, String key,
			boolean value) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(key, value);
			// commit() writes synchronously and waits until the file is written, so the caller's
			// thread is held for the write.
			editor.commit();
		}
	}

	public static boolean getBooleanValue(Context context, String key) {
		boolean result = false;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			// A key that was never stored reads as false, the same as an explicit false.
			result = sp.getBoolean(key, false);
		}
		return result;
	}

	public static void storeStringValue(Context context, String key,
			String value) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	public static String getStringValue(Context context, String key) {
		String result = "";
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			// A missing key yields "", so callers cannot tell an unset string from one stored as
			// empty.
			result = sp.getString(key, "");
		}
		return result;
	}

	// This method removes the IP Addresses stored for given key
	public static void removeIpAddress(Context context, String key,
			ArrayList<String> ipAddressList) {
		ArrayList<String> result = new ArrayList<String>();
		result = ipAddressList;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			int size = 0;
			// With the size at 0, getIpAddressArray reads no item keys and returns an empty list.
			editor.putInt(key + "->" + "Size", size);
			// Only indices 0 to ipAddressList.size()-1 are removed, so a stored list longer than
			// the one passed keeps its extra item keys, though they are no longer read.
			for (int i = 0; i < result.size(); i++) {
				editor.remove(key + "->" + String.valueOf(i));
			}
			editor.commit();
		}
	}

	// This method to save the IP Addresses
	public static void SetIPAddressArray(Context context, String key,
			ArrayList<String> ipAddressList) {
		ArrayList<String> result = new ArrayList<String>();
		result = ipAddressList;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Item keys past the new size, left by an earlier and longer list, are not touched;
			// the size key alone limits what is read back.
			editor.putInt(key + "->" + "Size", result.size());
			for (int i = 0; i < result.size(); i++) {
				editor.putString(key + "->" + String.valueOf(i), result.get(i));
			}
			editor.commit();
		}
	}

	// This method to retrieve list of IP Addresses
	public static ArrayList<String> getIpAddressArray(Context context,
			String key) {
		int size = 0;
		if (context != null) {
			ArrayList<String> result = new ArrayList<String>();
			String tempKey = key;
			SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			key = key + "->" + "Size";
			// Example: with "K->Size" at 3 and items "a", "" and "c", the loop reads three keys
			// and returns [a, c], because empty strings are skipped.
			size = sp.getInt(key, 0);
			for (int i = 0; i < size; i++) {
				key = tempKey + "->" + String.valueOf(i);
				String address = sp.getString(key, "");
				if (!address.isEmpty()) {
					result.add(address);
				}
			}
			return result;
		}
		// Null rather than an empty list when context is null, so callers must check for it.
		return null;
	}
}
