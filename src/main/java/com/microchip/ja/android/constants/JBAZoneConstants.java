package com.microchip.ja.android.constants;

/**
 * Zone message tags, zone state codes and zone broadcast actions.
 */
public class JBAZoneConstants {

    // All the Zone related Constants used frequently in the application will be
    // loaded here

    // Zone Message Tags

    public static final String TAG_ZONE_NAME = "zonename";

    public static final String TAG_SSID = "ssid";

    public static final String TAG_MAC_ADDRESS = "mac";

    public static final String TAG_MASTER = "master";

    public static final String TAG_CLIENTS = "clients";

    public static final String TAG_VOLUME = "volume";

    public static final String TAG_CLIENT = "client";

    public static final String TAG_NAME = "name";

    public static final String TAG_NUMBER_OF_CLIENTS = "noOfClients";

    // Zone Success Result Code
    public static final int SUCCESS = 0;

    // Zone State - Master Speaker
    public static final int MASTER_SPEAKER = 4;

    // Zone State - Client Speaker
    public static final int CLIENT_SPEAKER = 3;

    // Zone State - Free Speaker ( speaker not part of any zone)
    public static final int FREE_SPEAKER = 1;

    // Intents and Action Constants
    public static final String ALL_ZONE_REMOVED = "all_zone_removed";

    public final static String ZONE_ADDED = JBAConstants.PACKAGE_NAME
            + ".zone.ZONE_ADDED";

    public final static String ZONE_REMOVED = JBAConstants.PACKAGE_NAME
            + ".zone.ZONE_REMOVED";

    public final static String CLIENT_SPEAKER_ADDED = JBAConstants.PACKAGE_NAME
            + ".zone.CLIENT_ADDED";

    public final static String CLIENT_SPEAKER_REMOVED = JBAConstants.PACKAGE_NAME
            + ".zone.CLIENT_REMOVED";

    public final static String ZONE_UPDATED = JBAConstants.PACKAGE_NAME
            + ".zone.ZONE_UPDATED";

    // Zone Details
    public static final String ZONE_SSID = "zone_ssid";

    public static final String ZONE_MASTER_SPEAKER_UUID = "master_speaker_uuid";

    public static final String ZONE_MASTER_SPEAKER_MAC_ADDRESS = "master_speaker_mac_address";

}
