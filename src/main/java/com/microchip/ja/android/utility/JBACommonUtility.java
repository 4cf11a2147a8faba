package com.microchip.ja.android.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class JBACommonUtility {

	/**
	 * Asks the system each time whether a network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which also counts as
		// unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Returns -1 when the text is not a number.
	 */
	public static int convertStringToInt(String value) {
		try {
			// Spaces around the number are trimmed. Null text, overflow such as "2147483648" and a
			// real "-1" all give -1.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
