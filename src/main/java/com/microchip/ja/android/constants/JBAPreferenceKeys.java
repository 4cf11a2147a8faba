package com.microchip.ja.android.constants;

/**
 * 
 * List of keys used to store or fetch the values from Preferences helps to maintain the global state information of the application.
 *
 */
public class JBAPreferenceKeys {
	
	/**
	 * Key for the SSID of the network to which connected 
	 */
	public static String SSID= JBAConstants.PACKAGE_NAME+".ssid";
	
	/**
	 * Key for storing/fetching password of the SSID provided for configuring the device. 
	 * Used for connections to Secured networks.
	 */
	public static String PASSWORD= JBAConstants.PACKAGE_NAME+".password";
	
	/**
	 * Key which holds the security type of the network to which connecting or connected 
	 */
	public static String SECURITY_TYPE_NONE = JBAConstants.PACKAGE_NAME+".securityTypeNone";
	
	/**
	 * Key used for fetching the MacAddress of the Speaker to which Application is logged in.
	 */
	public static String MAC_ADDRESS = JBAConstants.PACKAGE_NAME+".macAddress";

}
