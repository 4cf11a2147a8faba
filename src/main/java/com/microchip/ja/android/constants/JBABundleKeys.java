/*
 * Holds string keys, each built by appending a short suffix to JBAConstants.PACKAGE_NAME; for
 * example ".ssidkey" yields "com.microchip.ja.android.ssidkey".
 */
package com.microchip.ja.android.constants;

public class JBABundleKeys {

	/**
	 * These fields are static but not final, so any code can reassign them, and a value stored
	 * under the old string would no longer be found with the new one.
	 */
	public static String SECURITY_TYPE = JBAConstants.PACKAGE_NAME + ".securityType";
	public static String NETWORK_MSG = JBAConstants.PACKAGE_NAME + ".networkMessage";
	public static String SSID_KEY = JBAConstants.PACKAGE_NAME + ".ssidkey";
	public static String OUTOF_BOX_SPEAKER_KEY = JBAConstants.PACKAGE_NAME + ".outofboxkey";
	public static String IS_POST_SUCCESS = JBAConstants.PACKAGE_NAME + ".postsuccess";
	public static String SPEKAER_NAME = JBAConstants.PACKAGE_NAME + ".speakername";
	public static String NEW_SPEKAER_NAME = JBAConstants.PACKAGE_NAME + ".newspeakername";
	public static String IS_SETTINGS = JBAConstants.PACKAGE_NAME + ".isSettings";
	public static String BSSID = JBAConstants.PACKAGE_NAME + ".bssid";
	public static String IP_ADDRESS = JBAConstants.PACKAGE_NAME + ".ipAddress";
	public static String PARENT_NAME = JBAConstants.PACKAGE_NAME + ".parentName";
	public static String UUID = JBAConstants.PACKAGE_NAME + ".uuid";
	public static String BUNDLE = JBAConstants.PACKAGE_NAME + ".bundle";
	/**
	 * The resulting key ends in ".previousSSIDKey", not in a network-id suffix.
	 */
	public static String PREVIOUS_NETWORK_ID = JBAConstants.PACKAGE_NAME + ".previousSSIDKey";
	public static String PREVIOUS_BBSID = JBAConstants.PACKAGE_NAME + ".previousBSSID";
	public static String IS_CABLE = JBAConstants.PACKAGE_NAME + ".isCable";

}
