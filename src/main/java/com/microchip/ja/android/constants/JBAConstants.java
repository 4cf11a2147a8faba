package com.microchip.ja.android.constants;

/**
 * Shared tags, intent actions, URI paths and fixed values used across the application.
 */
public class JBAConstants {

	public static String TAG_NO_NETWORK = "noNetwork";

	public static String TAG_UNAVAILABLE_WIFI = "noWifi";

	public static String TAG_SPEAKER_SELECTION = "speakerSelection";

	public static String TAG_ALERT = "alert";

	public static String TAG_NO_SPEAKER_ALERT = "No Speakers Alert";

	public static String TAG_DEEZER = "deezer";

	public static String TAG_EXIT_APP = "Exit JBApp";

	/**
	 * SSID prefix of a speaker that has not been configured yet. Scan results are matched on this
	 * text, so changing it stops such speakers from being found.
	 */
	public static String UNCONFIGURED_SPEAKER_WIFI_PREFIX = "treVolo Wi-Fi";

	public static String TAG_WIFI_STATE_DISABLED = "wifi_state_disabled";

	public static String TAG_WIFI_STATE_ENABLED = "wifi_state_enabled";

	public static String TAG_WIFI_RESULT_AVAILABLE = "wifi_result_available";

	public static String TAG_WIFI_CONNECTED = "wifi_state_connected";

	public static String TAG_WIFI_STATE_CHANGED = "wifi_state_changed";

	// XML View tags
	public static final String TAG_VIEW = "view";

	public static final String TAG_ICON = "icon";

	public static final String TAG_TEXT = "text";

	public static final String TAG_VALUE = "value";

	public static final String TAG_UPDATE = "update";

	/**
	 * Must match the application package, because bundle keys, preference keys and broadcast
	 * actions are all built from it.
	 */
	public static final String PACKAGE_NAME = "com.microchip.ja.android";

	public static final String SERVER_NAME_SUFFIX = "-663AB20E-490C";

	/**
	 * This action repeats the package name as a literal and does not use PACKAGE_NAME, so both
	 * have to be changed together.
	 */
	public static final String ACTION_DEVICE_STATE_CHANGED = "com.microchip.ja.android.DEVICE_STATE_CHANGED";

	public static final String ALL_DEVICE_REMOVED = "com.microchip.ja.android.speaker.REMOVED_ALL_DEVICE";

	/**
	 * Refresh interval in milliseconds, so 10000 is 10 seconds.
	 */
	public static final int REFRESH_DURATION = 10000;

	public static final String CALL_FROM = "call_from";

	public static final String ZONE_SPEAKER = "zone_speaker";

	public static final String ZONE_SSID = "zone_ssid";

	public static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

	public static final String QOBUZ_PACKAGE_NAME = "com.qobuz.music";

	public static final String SPEAKER_NAME = "speaker_name";

	public static final String SPEAKER_UUID = "speaker_uuid";

	public static final String SEREVR_ID = "serverId";

	public static final String MEDIA_SERVER_SHARE = "media_server_shared";

	public static final String ALBUMART_REQ = "AlbumArtReq";

	/**
	 * Duplicates JBASpeakerConstants.PORT_NUMBER, and neither is final. Both must stay at the same
	 * value.
	 */
	public static int PORT_NUMBER = 10100;

	public static final int SPEAKER_HOME = 100;

	public static final int SPEAKER_MEDIA_PLAYER = 101;

	/**
	 * Screen codes 100 to 102 must stay distinct, since they are compared against each other to
	 * pick the speaker screen.
	 */
	public static final int SPEAKER_REQ_MEDIA = 102;

	// Other Constants

	public static final String MANUFACTURER_NAME = "Microchip";

	/**
	 * Each manufacturer name is paired with its model number below. Microchip goes with "03" and
	 * BenQ with "01".
	 */
	public static final String BENQ_MANUFACTURER_NAME = "BenQ";

	public static final String MODEL_NUMBER = "03";

	public static final String BENQ_MODEL_NUMBER = "01";

	/*
	 * NetworkAccessorHandles list of services mapped to a URI. Use below Constants to
	 * create required URI
	 */

	/**
	 * Returns the Gapless playback state of the speaker, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_GAPLESS_PLAYBACK = "/app?gapless";

	/**
	 * Sets the Gapless playback State, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_GAPLESS_PLAYBACK = "/app/gapless";
	
	/**
	 * Returns the internet radio station being played, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_CHANNEL_INFO = "/app?channel";

	/**
	 * Sets the channel of internet radio, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_CHANNEL_INFO = "/app/channel";
	
	/**
	 * Sets the search information, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_SEARCH_INFO = "/app/Search";
	
	/**
	 * Sets the active server name, in which host address is appended to create the URI.
	 * To remove the active server name, pass the null parameter.
	 * @see #PORT_NUMBER
	 */
	public static String SET_SERVER_NAME = "/app/MusicServer";
	
	/**
	 * Returns the progress of the firmware update, in which receiver IP Address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String FIRMWARE_PROGRESS = "/goform/aformFwUpdateProgessHandler";

	/**
	 * Updates the firmware when the speaker is in Update State, in which host
	 * address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String FIRMWARE_UPDATE = "/app?updateFirmware";

	/**
	 * Searches for the new firmware and provides information about new firmware,
	 * in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SEARCH_FIRMWARE_DETAILS = "/app?searchFirmwareDetails";

	/**
	 * Provides the information about the latest firmware, in which host address is
	 * appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String LATEST_FIRMWARE = "/app?getFirmwareDetails";

	/**
	 * Returns the status of all the DSP Settings, in which host address is
	 * appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_DSP_STATUS = "/app?dspStatus";

	/**
	 * Set the DSP Status, in which host address is appended and parameters are
	 * added to create the URI
	 * @see #PORT_NUMBER
	 */
	public static String SET_DSP_STATUS = "/app/dspStatus?";

	/**
	 * Returns the list of DSP Presets, in which host address is appended to
	 * create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_DSP_PRESETS = "/app?dspSettings";
	
	/**
	 * Set the DSP Presets with parameters, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_DSP_PRESETS = "/app/dspSettings?";
	
	/**
	 * Returns the device WiFi connection Status, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_NETWORK_SETTING_URL = "/app?NetworkSettings";

	/**
	 * Appends the key to network settings request to get device WiFi connection status. 
	 */
	public static String NETWORK_SETTING_KEY = "&Key=";
	
	/**
	 * Returns the device name, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_DEVICE_NAME = "/app?DeviceName";

	/**
	 * Sets the device name, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_DEVICE_NAME = "/app/DeviceName?";
	
	/**
	 * Returns the Bluetooth device name, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_BT_NAME = "/app?BTDeviceName";

	/**
	 * Sets the Bluetooth device name, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_BT_NAME = "/app/BTDeviceName?";
		
	/**
	 * Saves the network settings, in which host address is appended to create the URI and user defined settings are added.
	 * @see #PORT_NUMBER
	 */
	public static String SET_NETWORK_SETTING_URL = "/app/NetworkSettings?";

	/**
	 * Returns the current deezer user login and access token, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String GET_DEEZER_URL = "/app?DeezerLoginInfo";

	/**
	 * Sets the deezer user login information, in which host address is appended to create the URI.
	 * @see #PORT_NUMBER
	 */
	public static String SET_DEEZER_URL = "/app/DeezerLoginInfo/";

	/**
	 * Parameter used in deezer login process.
	 */
	public static String DEEZER_LOGIN = "login?";

	/**
	 * Parameter used in deezer logout process.
	 */
	public static String DEEZER_LOGOUT = "logout";

	/*
	 * Tag list frequently used
	 */

	public static String SSID = "SSID";

	/**
	 * These tag names are case-sensitive and have to match the speaker's element names exactly,
	 * for example "SSID" but "status".
	 */
	public static String KEY = "Key";

	public static String STATUS = "status";

	public static String PRESET = "preset";

	public static String BASS = "bass";

	public static String TREBLE = "treble";

	/**
	 * Used in building URL for HTTP Requests made.
	 */
	public static String HTTP = "http://";

}
