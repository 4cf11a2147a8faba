/*
 * Holds app-wide constants as public static final fields of one class. The int fields cover
 * speaker zones, drawer entries, action-bar menu types, page indexes, setup-wizard steps, handler
 * codes, preset sources and types, and speaker-fragment updates. The String fields cover GA_Cat_
 * labels, bus events, PREF_, KEY_ and TAG_ strings, version keys, and server and update addresses.
 * There are no methods and no mutable state; other classes read these fields directly. Every int
 * field and every field set to a string literal is a compile-time constant, so the compiler copies
 * its value into each class that uses it, and a changed value reaches callers only after they are
 * recompiled.
 */
package com.brarovex.trevolo.constans;

/**
 * Declares only static fields and no constructor of its own, so the compiler supplies a public
 * no-argument one; nothing here depends on an instance.
 */
public class TreVoloConstants {

	/**
	 * Zone codes do not follow the order they are declared in: MASTERSPEAKER_ZONE is 0,
	 * CLIENTSPEAKER_ZONE 1 and NONE_ZONE 2, so compare zones through these names rather than
	 * assuming an order.
	 */
	public static final int CLIENTSPEAKER_ZONE = 1;
	public static final int MASTERSPEAKER_ZONE = 0;
	public static final int NONE_ZONE = 2;
	public static final int MYCHANNEL_SIZE = 6;
	/**
	 * Drawer positions run from 0 to 7 with no gaps, and NV_DRAWER_SIZE (8) equals that count, so
	 * it can size an array indexed by these values; adding an entry means raising NV_DRAWER_SIZE
	 * by one.
	 */
	public static final int NV_DRAWER_MYCHANNEL = 0;
	public static final int NV_DRAWER_RADIO = 1;//internet Radio
	public static final int NV_DRAWER_MUSIC_SERVICE = 2;
	public static final int NV_DRAWER_MEDIA_SERVER = 3;
	public static final int NV_DRAWER_USB = 4;
	public static final int NV_DRAWER_SPEAKER = 5;
	public static final int NV_DRAWER_SETTINGS = 6;
	public static final int NV_DRAWER_HELP = 7;
	public static final int NV_DRAWER_SIZE = 8;

	/**
	 * Menu types run from 0 to 5. ACTIONBAR_MENUTYPE_NONE is 0, which is also the value an int
	 * field holds before it is assigned.
	 */
	public static final int ACTIONBAR_MENUTYPE_NONE = 0;
	public static final int ACTIONBAR_MENUTYPE_REFRESH = 1;
	public static final int ACTIONBAR_MENUTYPE_SEARCH = 2;
	public static final int ACTIONBAR_MENUTYPE_HOME = 3;
	public static final int ACTIONBAR_MENUTYPE_REFRESH_MEDIASERVER = 4;
	public static final int ACTIONBAR_MENUTYPE_SYSTEMINFO = 5;

	/**
	 * Main page indexes run from 0 to 13 with no gaps or repeats. The radio and media server areas
	 * each take two values: browse and favorites for radio, total list and single server for the
	 * media server.
	 */
	public static final int MAINPAGE_MYCHANNEL = 0;
	public static final int MAINPAGE_RADIO_BROWSE = 1;
	public static final int MAINPAGE_RADIO_FAVORITES = 2;
	public static final int MAINPAGE_SPOTIFY = 3;
	public static final int MAINPAGE_MEDIASERVER_TOTAL_LIST = 4;
	public static final int MAINPAGE_MEDIASERVER = 5;
	public static final int MAINPAGE_USB = 6;
	public static final int MAINPAGE_SETTINGS = 7;
	public static final int MAINPAGE_SPEAKER = 8;
	public static final int MAINPAGE_HELP = 9;
	public static final int MAINPAGE_PLAYSCREEN = 10;
	public static final int MAINPAGE_SPEAKER_INFO = 11;
	public static final int MAINPAGE_SYSTEM_INFO = 12;
	public static final int MAINPAGE_SYSTEM_INFO_TIP = 13;

	/**
	 * RADIOPAGE_BROWSE and RADIOPAGE_FAVORITES have the same values, 0 and 1, as RADIO_BROWSEPAGE
	 * and RADIO_FAVORITEPAGE further down, so either pair gives the same numbers.
	 */
	public static final int RADIOPAGE_BROWSE = 0;
	public static final int RADIOPAGE_FAVORITES = 1;

	/**
	 * Setup steps form one sequence from 0 to 7, with SETUPPAGE_FAIL_INFO last at 7.
	 */
	public static final int SETUPPAGE_SELECT_NET = 0;
	public static final int SETUPPAGE_CABLE_DESCRIPTION = 1;
	public static final int SETUPPAGE_WIRELESS_DESCRIPTION = 2;
	public static final int SETUPPAGE_SELECT_DEVICE = 3;
	public static final int SETUPPAGE_SET_NETWORK = 4;
	public static final int SETUPPAGE_CONNECTING = 5;
	public static final int SETUPPAGE_SET_NAME = 6;
	public static final int SETUPPAGE_FAIL_INFO = 7;

	/**
	 * Handler codes 0 to 9 are contiguous, while MAINPAGE_HANDLER_SYNC stands apart at 99, so new
	 * codes from 10 to 98 can be added without clashing with it.
	 */
	public static final int MAINPAGE_HANDLER_HOMESCREEN = 0;
	public static final int MAINPAGE_HANDLER_UPDATETRACK = 1;
	public static final int MAINPAGE_HANDLER_UPDATESTATUS = 2;
	public static final int MAINPAGE_HANDLER_UPDATEPRESET = 3;
	public static final int MAINPAGE_HANDLER_BROWSERADIO = 4;
	public static final int MAINPAGE_HANDLER_BROWSEFAVORITES = 5;
	public static final int MAINPAGE_HANDLER_BROWSESERVERLIST = 6;
	public static final int MAINPAGE_HANDLER_BROWSESERVER = 7;
	public static final int MAINPAGE_HANDLER_BROWSEUSB = 8;
	public static final int MAINPAGE_HANDLER_PLAYSCREEN = 9;
	public static final int MAINPAGE_HANDLER_SYNC = 99;

	/**
	 * Preset source codes are not contiguous (32, 33, 34, 47, 50), so they cannot index a small
	 * array directly. PRESET_TYPE_FOLDER and PRESET_TYPE_SONG (1 and 2) form a separate scheme
	 * whose values do not overlap the source codes.
	 */
	public static final int PRESET_INTERNET_RADIO = 32;
	public static final int PRESET_UPNP = 33;
	public static final int PRESET_USB = 34;
	public static final int PRESET_DMR = 47;
	public static final int PRESET_SPOTIFY = 50;
	public static final int PRESET_TYPE_FOLDER = 1;
	public static final int PRESET_TYPE_SONG = 2;

	/**
	 * RADIO_TOTALPAGECOUNT is 2, the number of radio pages named just below (0 and 1); a third
	 * page would need it raised to 3.
	 */
	public static final int RADIO_TOTALPAGECOUNT = 2;
	public static final int RADIO_BROWSEPAGE = 0;
	public static final int RADIO_FAVORITEPAGE = 1;

	/**
	 * Speaker-fragment update codes start at 1, not 0. The first four have string counterparts
	 * among the BUSEVENT_SPEAKERFRAGMENT_ constants further down.
	 */
	public static final int SPEAKERFRAGMENT_UPDATE_SPEAKER_DETAILS = 1;
	public static final int SPEAKERFRAGMENT_UPDATE_ZONE_DETAILS = 2;
	public static final int SPEAKERFRAGMENT_NOTIFY_DATA_SET_CHANGED = 3;
	public static final int SPEAKERFRAGMENT_NOTIFY_ALL_DEVICE_REMOVED = 4;
	public static final int SPEAKERFRAGMENT_UPDATE_STATUS_CHANGED = 5;

	/**
	 * A GA_Cat_ label often differs from its constant name; for example, GA_Cat_UseRadioStation
	 * gives "Radio_Station". Search by the string value when tracing where a label appears.
	 */
	public static final String GA_Cat_AddFavorite = "Radio_Favorite_Add";
	public static final String GA_Cat_AddMediaServer = "MediaServer_Add";
	public static final String GA_Cat_AddSpeaker = "Speaker_Add";
	public static final String GA_Cat_AppUpgrade = "Settings_App_Upgrade";
	public static final String GA_Cat_ManagerServer = "Settings_Manager_Server";
	public static final String GA_Cat_RemoveFavortie = "Radio_Favorite_Remove";
	public static final String GA_Cat_RemoveMediaServer = "MediaServer_Remove";
	public static final String GA_Cat_RemoveServer = "Settings_Server_Remove";
	public static final String GA_Cat_SpeakerClear = "Speaker_Clear_Channel";
	public static final String GA_Cat_SpeakerGroupEdit = "Speaker_Group_Edit";
	public static final String GA_Cat_SpeakerInfo = "Speaker_Info";
	public static final String GA_Cat_MyChannel = "MyChannel";
	public static final String GA_Cat_Help = "Help";
	public static final String GA_Cat_UseRadioStation = "Radio_Station";
	public static final String GA_Cat_UseSpeaker = "Speaker";
	public static final String GA_Cat_UseMediaServer = "MediaServer";
	public static final String GA_Cat_UseUSB = "USB";
	public static final String GA_Cat_UseSettings = "Settings";
	public static final String GA_Cat_BrowseMediaServer = "MediaServer_Browse";
	public static final String GA_Cat_BrowseUSB = "USB_Browse";
	public static final String GA_Cat_BrowseRadioStation = "Radio_Station_Browse";
	public static final String GA_Cat_WiFiSetup = "Settings_WiFi_Setup";
	public static final String GA_Cat_MusicService = "MusicService";
	public static final String GA_Cat_SpeakerGroup = "Speaker_Group";
	public static final String GA_Cat_RadioSearch = "Radio_Search";
	public static final String GA_Cat_UseChannel = "Channel";
	public static final String GA_Cat_UseSlideBar = "SlideBar";
	public static final String GA_Cat_SetChannel = "ChannelSetting";

	/**
	 * Every BUSEVENT_ value in this class is distinct. Keep new ones distinct too, because two
	 * constants sharing a value could not be told apart by comparing strings. Some values repeat
	 * the constant name in upper case, while others are lower case.
	 */
	public static final String BUSEVENT_CMD_TIMEOUT = "BUSEVENT_CMD_TIMEOUT";
	public static final String BUSEVENT_COMM_VER = "BUSEVENT_COMM_VER";
	public static final String BUSEVENT_FW_INTERNET_FAIL = "BUSEVENT_FW_INTERNET_FAIL";
	public static final String BUSEVENT_FW_INTERNET_OK = "BUSEVENT_FW_INTERNET_OK";
	public static final String BUSEVENT_FW_VER = "BUSEVENT_FW_VER";
	public static final String BUSEVENT_GET_SOCKET_ERROR = "BUSEVENT_GET_SOCKET_ERROR";
	public static final String BUSEVENT_GET_SOCKET_SUCCESS = "BUSEVENT_GET_SOCKET_SUCCESS";
	public static final String BUSEVENT_INTERNET_FAIL = "BUSEVENT_INTERNET_FAIL";
	public static final String BUSEVENT_INTERNET_OK = "BUSEVENT_INTERNET_OK";
	public static final String BUSEVENT_UPDATE_BROWSE_VIEW_UI = "BUSEVENT_UPDATE_BROWSE_VIEW_UI";
	public static final String BUSEVENT_MODULE_VER = "BUSEVENT_MODULE_VER";
	public static final String BUSEVENT_POWER_OFF = "BUSEVENT_POWER_OFF";
	public static final String BUSEVENT_SET_PRESET_ERROR = "BUSEVENT_SET_PRESET_ERROR";
	public static final String BUSEVENT_SET_PRESET_OK = "BUSEVENT_SET_PRESET_OK";
	public static final String BUSEVENT_SET_PRESET_UPDATE = "BUSEVENT_SET_PRESET_UPDATE";
	public static final String BUSEVENT_MYCHANNEL_TO_MAIN = "BUSEVENT_MYCHANNEL_TO_MAIN";
	public static final String BUSEVENT_PLAY_PRESET = "BUSEVENT_PLAY_PRESET";
	public static final String BUSEVENT_PLAY_PRESET_ERROR = "BUSEVENT_PLAY_PRESET_ERROR";
	public static final String BUSEVENT_SYSTEM_INFO = "BUSEVENT_SYSTEM_INFO";
	public static final String BUSEVENT_SYSTEM_INFO_TIP = "BUSEVENT_SYSTEM_INFO_TIP";
	public static final String BUSEVENT_MAIN_TO_INFO = "BUSEVENT_MAIN_TO_INFO";
	public static final String BUSEVENT_SPEAKER_TCP_BRIDGE_BREAKED = "BUSEVENT_SPEAKER_TCP_BRIDGE_BREAKED";
	public static final String BUSEVENT_PERMISSION_DENIED = "BUSEVENT_PERMISSION_DENIED";
	/**
	 * These four lower-case values pair with SPEAKERFRAGMENT_ codes 1 to 4 above. Their values
	 * drop most of the constant name; for example, BUSEVENT_SPEAKERFRAGMENT_UPDATE_ZONE_DETAILS
	 * gives "busevent_zone_details".
	 */
	public static final String BUSEVENT_SPEAKERFRAGMENT_UPDATE_SPEAKER_DETAILS = "busevent_speaker_details";
	public static final String BUSEVENT_SPEAKERFRAGMENT_UPDATE_ZONE_DETAILS = "busevent_zone_details";
	public static final String BUSEVENT_SPEAKERFRAGMENT_NOTIFY_DATA_SET_CHANGED = "busevent_data_set_changed";
	public static final String BUSEVENT_SPEAKERFRAGMENT_NOTIFY_ALL_DEVICE_REMOVED = "busevent_all_device_removed";
	public static final String BUSEVENT_SPEAKERS_BACK = "busevent_speakers_back";

	public static final String BUSEVENT_MENU_REFRESH = "busevent_menu_refresh";
	public static final String BUSEVENT_MENU_SEARCH = "busevent_menu_search";
	public static final String BUSEVENT_MENU_HOME = "busevent_menu_home";
	public static final String BUSEVENT_MENU_CHANGE_MENUTYPE = "busevent_menu_change_menutype";
	public static final String BUSEVENT_SETTINGS_BACK = "busevent_settings_back";
	public static final String BUSEVENT_MEDIA_SERVER_UPDATE = "busevent_media_server_update";
	public static final String BUSEVENT_NVDRAWER_ENABLED = "busevent_nvdrawer_enabled";
	public static final String BUSEVENT_NVDRAWER_DISABLED = "busevent_nvdrawer_disabled";
	public static final String BUSEVENT_NVDRAWER_MYCHANNEL = "busevent_nvdrawer_mychannel";
	public static final String BUSEVENT_NVDRAWER_SHOW_BROWSE_HINT = "busevent_nvdrawer_show_browse_hint";
	public static final String BUSEVENT_WIZARD_TO_WIRELESSPAGE = "busevent_wizard_to_wirelesspage";
	public static final String BUSEVENT_WIZARD_TO_CABLEPAGE = "busevent_wizard_to_cablepage";
	public static final String BUSEVENT_WIZARD_TO_FIRSTPAGE = "busevent_wizard_to_firstpage";
	public static final String BUSEVENT_WIZARD_TO_CONNECTPAGE1 = "busevent_wizard_to_connectpage1";
	public static final String BUSEVENT_WIZARD_TO_CONNECTPAGE2 = "busevent_wizard_to_connectpage2";
	public static final String BUSEVENT_WIZARD_TO_CONNECTPAGE3 = "busevent_wizard_to_connectpage3";
	public static final String BUSEVENT_WIZARD_TO_CONNECTSUCCESSPAGE = "busevent_wizard_to_connectsuccesspage";
	public static final String BUSEVENT_WIZARD_TO_CONNECTFAILPAGE = "busevent_wizard_to_connectfailpage";
	public static final String BUSEVENT_WIZARD_NETWORK_DATA = "busevent_wizard_network_data";
	public static final String BUSEVENT_RADIO_FAVORITE_UPDATE = "busevent_radio_favorite_update";
	public static final String BUSEVENT_TITLE_MENU_UPDATE = "busevent_title_menu_update";
	public static final String BUSEVENT_UPDATE_MEDIA_SOURCE_TEXT = "BUSEVENT_UPDATE_MEDIA_SOURCE_TEXT";
	public static final String BUSEVENT_NETWORK_SETTING = "BUSEVENT_NETWORK_SETTING";
	public static final String BUSEVENT_LINK_GROUP = "busevent_link_group";
	public static final String BUSEVENT_LINK_GROUP_ENABLED = "busevent_link_group_enabled";
	public static final String BUSEVENT_LINK_GROUP_DISABLED = "busevent_link_group_disabled";

	/**
	 * Each volume direction has a single event and an _ALL event, four values in all.
	 */
	public static final String BUSEVENT_KEY_VOLUME_UP = "busevent_key_volume_up";
	public static final String BUSEVENT_KEY_VOLUME_UP_ALL = "busevent_key_volume_up_all";
	public static final String BUSEVENT_KEY_VOLUME_DOWN = "busevent_key_volume_down";
	public static final String BUSEVENT_KEY_VOLUME_DOWN_ALL = "busevent_key_volume_down_all";
	public static final String BUSEVENT_MAIN_TO_MYCHANNEL = "busevent_main_to_mychannel";
	public static final String BUSEVENT_MAIN_TO_SERVERHOME = "busevent_main_to_serverhome";

	/**
	 * Each PREF_ value is its constant name in lower case; for example, PREF_LAST_SPEAKER_UUID
	 * gives "pref_last_speaker_uuid".
	 */
	public static final String PREF_FIRST_LAUNCH = "pref_first_launch";
	public static final String PREF_SPEAKER_SSID = "pref_speaker_ssid";
	public static final String PREF_LAST_SPEAKER_UUID = "pref_last_speaker_uuid";
	public static final String PREF_LAST_SPEAKER_NAME = "pref_last_speaker_name";
	public static final String PREF_FIRST_OPEN_NVDRAWER = "pref_first_open_nvdrawer";

	/**
	 * The KEY_ network strings and TAG_ strings are lower case. Two TAG_ values are shorter than
	 * their names: TAG_SETUPWIZARD_NO_WIFI gives "tag_setup_no_wifi" and TAG_PASSWORD_INCORRECT
	 * gives "tag_pw_incorrect".
	 */
	public static final String KEY_CONNECTION_TYPE = "connection_type";
	public static final String KEY_SIGNAL_STRENGTH = "signal_strength";
	public static final String KEY_NETWORK_NAME = "network_name";
	public static final String KEY_NETWORK_IP = "network_ip";
	public static final String KEY_NETWORK_MAC = "network_mac";
	public static final String TAG_INFO = "tag_info";
	public static final String TAG_CONFIRM = "tag_confirm";
	public static final String TAG_FAIL = "tag_fail";
	public static final String TAG_LOADING = "tag_loading";
	public static final String TAG_SETUPWIZARD_NO_WIFI = "tag_setup_no_wifi";
	public static final String TAG_NETWORK_ERROR = "tag_network_error";
	public static final String TAG_GET_VERSION = "tag_get_version";
	public static final String TAG_UPDATE_SW = "tag_update_sw";
	public static final String TAG_NO_INTERNET = "tag_no_internet";
	public static final String TAG_PRESET_ERROR = "tag_preset_error";
	public static final String TAG_PRESET_NO_RESPONSE = "tag_preset_no_response";
	public static final String TAG_NO_RESPONSE = "tag_no_response";
	public static final String TAG_POWER_OFF = "tag_power_off";
	public static final String TAG_PASSWORD_INCORRECT = "tag_pw_incorrect";
	public static final String TAG_NO_NETWORK = "tag_no_network";

	/**
	 * Unlike the lower-case KEY_ strings above, these version keys use the upper-case constant
	 * name itself as the value.
	 */
	public static final String KEY_MODULE_CNE_VER = "KEY_MODULE_CNE_VER";
	public static final String KEY_MODULE_BL_VER = "KEY_MODULE_BL_VER";
	public static final String KEY_MODULE_IMAGE_VER = "KEY_MODULE_IMAGE_VER";
	public static final String KEY_MCU_APP_VER = "KEY_MCU_APP_VER";
	public static final String KEY_MCU_BL_VER = "KEY_MCU_BL_VER";
	public static final String KEY_DSP_VER = "KEY_DSP_VER";
	public static final String KEY_FLASH_VER = "KEY_FLASH_VER";
	public static final String KEY_EEPROM_VER = "KEY_EEPROM_VER";
	public static final String KEY_MAC_ADDR = "KEY_MAC_ADDR";


	// MAIN
	public static final String INTENT_FROM_WELCOME = "INTENT_FROM_WELCOME";

	// Setting - Server
	public static final String SERVER_API_ACTION = "getOtaUrl";
	/**
	 * The four private parts feed only SERVER_API_URL and cannot be read from other classes.
	 */
	private static final String SERVER_API_PRODUCT = "wifispk";
	private static final String SERVER_API_MODEL = "benq-trevolo-premium";
	private static final String SERVER_API_REGION = "all";
	private static final String SERVER_API_CURRENTVERSION = "1";
	/**
	 * String.format fills the four %s placeholders in argument order: product, model, region, then
	 * currentversion. Reordering the arguments would put values under the wrong query parameters.
	 * Because format is a method call, the result is not a compile-time constant: it is computed
	 * once during class initialization, and callers read this field instead of an inlined copy.
	 */
	public static final String SERVER_API_URL = String.format("https://api.vendor.example/tvservice_api/api/response.php?product=%s&model=%s&region=%s&currentversion=%s",
				SERVER_API_PRODUCT, SERVER_API_MODEL, SERVER_API_REGION, SERVER_API_CURRENTVERSION);
	public static final String SERVER_FWVERSION_FILE = "update.xml";
	public static final String CHECK_INTERNET_URL = "http://radio.vendor.example";

	// Setting - App Version
	public static final String UPDATE_TEMPAPKFILE = "update.apk";
	/**
	 * The folder value carries both a leading and a trailing slash, so joining it with
	 * UPDATE_TEMPAPKFILE needs no separator: "/Download/" + "update.apk" gives
	 * "/Download/update.apk".
	 */
	public static final String UPDATE_TEMPAPKFOLDER = "/Download/";
	/**
	 * The APK and firmware version files are declared side by side, one for each
	 * UPDATE_VERSIONTYPE_ value below.
	 */
	public static final String UPDATE_APKVERSION_XML = "https://ota.vendor.example/qota/wifispk/benq_trevolo_premium/updatesw.xml";
	public static final String UPDATE_FWVERSION_XML = "https://ota.vendor.example/qota/wifispk/benq_trevolo_premium/updatefw.xml";
	public static final String UPDATE_APKURL = "https://download.vendor.example/wifispk/benq-trevolo-premium/trevolopremium.apk";
	public static final String SW_PROTOCOL_VER = "0.0.4";
	/**
	 * There are exactly two version types: APK is 0 and FW is 1, matching the two version files
	 * above.
	 */
	public static final int UPDATE_VERSIONTYPE_APK = 0;
	public static final int UPDATE_VERSIONTYPE_FW = 1;

	/**
	 * The value uses the dotted package-name form that Android uses to identify an installed app.
	 */
	public static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";
}
