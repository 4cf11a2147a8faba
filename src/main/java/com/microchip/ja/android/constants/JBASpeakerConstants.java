package com.microchip.ja.android.constants;

/**
 * Speaker broadcast actions, protocol element names, and numeric codes for sources, states and
 * commands.
 */
public class JBASpeakerConstants {

    public static final String SPEAKER_ADDED = JBAConstants.PACKAGE_NAME + ".speaker.SPEAKER_ADDED";

    public static final String SPEAKER_REMOVED = JBAConstants.PACKAGE_NAME + ".speaker.SPEAKER_REMOVED";

    public static final String ALL_SPEAKER_REMOVED = JBAConstants.PACKAGE_NAME
            + ".speaker.ALL_SPEAKER_REMOVED";

    public static final String SPEAKER_TCP_BRIDGE_BREAKED = JBAConstants.PACKAGE_NAME
            + ".speaker.TCP_BREAKED";

    /**
     * Same value as JBAConstants.PORT_NUMBER. The field is mutable, so an assignment here does not
     * change the other one.
     */
    public static int PORT_NUMBER = 10100;

    public static int PORT_NUMBER_PRESET = 50001;

    // UUID of the speaker
    public static final String DEVICE_UUID = "device_uuid";

    // Mac Address of the speaker
    public static final String MAC_ADDRESS = "mac_address";

    // Speaker id used to add, remove, update or select speaker from core
    // library
    public static final int INVALID_ID = -1;

    // This is constant used in DI/CBID
    public static final String ID_CBID = "cbId";

    // Application starting screen constant
    public static final String PLAYERSCREEN_ID = "100";

    /**
     * VOLUMESCREEN_ID and VALUE_VOLUME_SCREEN_ID are both "91". In the same way, the home and play
     * screen IDs each appear twice, so each pair has to be changed together.
     */
    public static final String VOLUMESCREEN_ID = "91";

    public static final String HOMESCREEN_ID = "89";

    public static final String VALUE_EMPTY = "empty";

    public static final String VALUE_HOME_SCREEN = "89";

    public static final String VALUE_PLAY = "play";

    public static final String VALUE_NOWPLAYING = "Now Playing";

    public static final String VALUE_PAUSE = "pause";

    /**
     * BUSY is 1, which is also the value of FREE_SPEAKER and PLAY. A 1 on its own therefore cannot
     * tell these states apart without knowing which field it came from.
     */
    public static final int BUSY = 1;

    // Free Speaker - Speaker is configured but free
    public static final int FREE_SPEAKER = 1;

    // Master Speaker - Speaker is part of zone and its the master.
    public static final int MASTER_SPEAKER = 4;

    // Client Speaker - Speaker is part of zone and its the client
    public static final int CLIENT_SPEAKER = 3;

    // JBA response data-change elements
    public static final String ID_BUSY = "busy";

    public static final String ID_SCREEN = "scrid";

    public static final String VALUE_PLAY_SCREEN = "100";

    public static final String VALUE_VOLUME_SCREEN_ID = "91";

    public static final String ID_ALBUM_ART_PRESCENCE = "albart";

    public static final String ID_LIST_POSITION = "listpos";

    public static final String ID_CURRENT_DURATION = "timep";

    public static final String ID_CURRENT_BGDURATION = "bgtimep";

    public static final String ID_TOTAL_DURATION = "timet";

    public static final String ID_REPEAT = "repeat";

    public static final String ID_SHUFFLE = "shuffle";

    public static final String ID_SPEAKER_VOLUME = "volume";

    public static final String ID_FAVORITE = "Favorite";

    public static final String ID_TITLE = "title";

    public static final String ID_TRACK = "track";

    public static final String ID_BGTRACK = "bgtrack";

    public static final String ID_ALBUM = "album";

    public static final String ID_BGALBUM = "bgalbum";

    public static final String ID_ARTIST = "artist";

    public static final String ID_BGARTIST = "bgartist";

    public static final String ID_FOLDERPATH = "folderpath";

    public static final String ID_MIME = "mimtype";

    public static final String ID_BITRATE = "bitrate";

    public static final String ID_ALBUM_ART = "aart";

    public static final String ID_BGALBUM_ART = "bgaart";

    public static final String ID_LINE = "line";

    public static final String ID_BGALBUM_ART_PRESCENCE = "bgalbart";

    public static final String ID_PLAY = "play";

    public static final String VALUE_REPEAT = "repeat";

    public static final String VALUE_SHUFFLE = "shuffle";

    public static final String VALUE_ALBUM_ART_PRESCENCE = "yes";

    public static final int MAX_SPEAKER_VOLUME = 100;

    // Music types
    // Supported live stream sources (includes items of an internet radio)
    public static final int TYPE_LIVE_STREAM = 1;

    // Album source type
    public static final int TYPE_ALBUM = 2;

    /**
     * Codes overlap here. TYPE_TAG_PLAY and TYPE_PICTURE are both 3, and TYPE_TAG_MSG and
     * TYPE_EMPTY are both 6, so a switch statement cannot have cases for both members of a pair.
     */
    public static final int TYPE_TAG_PLAY = 3;

    public static final int TYPE_TAG_MSG = 6;

    public static final int TYPE_PICTURE = 3;

    // Supported playable sources
    public static final int TYPE_PLAYABLE = 4;

    // Play List source type
    public static final int TYPE_PLAYLIST = 5;

    // Supported directory sources
    public static final int TYPE_DIRECTORY = 8;

    // Supported empty sources
    public static final int TYPE_EMPTY = 6;

    // Supported selected sources
    public static final int TYPE_SELECTED = 7;

    public static final int TYPE_UNKNOWN = 9;

    public static final String TXT_REPEAT_ALL = "all";

    // Constants used frequently
    public static final int PLAY = JBASpeakerConstants.BUSY;

    /**
     * Playback state values are STOP 0, PLAY 1 and PAUSE 2.
     */
    public static final int STOP = 0;

    public static final int PAUSE = 2;

    /**
     * REPEAT, REPEAT_ALL and REPEAT_OFF are 1 to 3. These are a separate range from the play state
     * values, even though they overlap numerically.
     */
    public static final int REPEAT = 1;

    public static final int REPEAT_ALL = 2;

    public static final int REPEAT_OFF = 3;

    /**
     * Negative values mark a missing or unrecognized source, so they stay apart from the positive
     * source IDs.
     */
    public static final int NO_MUSIC_SOURCE = -1;

    public static final int UNKNOWN_MUSIC_SOURCE = -2;

    // Flags to indicate the relevant states
    public static final String FLAG_LIVE_STREAM = "c";

    public static final String FLAG_ALBUM = "a";

    public static final String FLAG_PICTURE = "b";

    public static final String FLAG_PLAYABLE = "p";

    public static final String FLAG_PLAYLIST = "l";

    public static final String FLAG_EMPTY = "e";

    public static final String FLAG_SELECTED = "s";

    public static final String FLAG_DIRECTORY = "d";

    // CBID for source constants
    public static final int USB_CBID = 1;

    public static final int USB_ID = 1;

    public static final int INTERNET_RADIO_CBID = 3;

    public static final int INTERNET_RADIO_ID = 3;

    public static final int MEDIA_SERVER_ID = 4;

    public static final int MEDIA_SERVER_CBID = 4;

    /**
     * DMR has a negative CBID and no matching ID.
     */
    public static final int DMR_CBID = -3;

    public static final int FAVORITES_CBID = 6;

    public static final int FAVORITES_ID = 6;

    public static final int RHAPSODY_CBID = 14;

    public static final int RHAPSODY_ID = 14;

    public static final int SIRIUSXM_CBID = 18;

    public static final int SIRIUSXM_ID = 18;

    public static final int FLICKR_CBID = 21;

    public static final int FLICKR_ID = 21;

    public static final int PANDORA_CBID = 24;

    public static final int PANDORA_ID = 24;

    public static final int QPLAY_CBID = 34;

    public static final int QPLAY_ID = 34;

    public static final int QOBUZ_CBID = 36;

    public static final int QOBUZ_ID = 36;

    public static final int DEEZER_ID = 37;

    public static final int DEEZER_CBID = 37;

    /**
     * SPOTIFY_CBID is 1000, which is the same value as CMD_MUSIC_ON_YOUR_PHONE.
     */
    public static final int SPOTIFY_CBID = 1000;

    public static final int SPOTIFY_ID = 1000;

    public static final int LOCAL_MUSIC_STORAGE_CBID = 1002;

    public static final int LOCAL_MUSIC_STORAGE_ID = 40;

    // Commands
    public static final int CMD_MUSIC_ON_YOUR_PHONE = 1000;

    public static final int CMD_MEDIA_SERVER = 1001;

    public static final int CMD_UPDATE = 156;

    /**
     * CMD_BACK is 37, which is also DEEZER_ID. Command codes and source IDs are only told apart by
     * the context they are used in.
     */
    public static final int CMD_BACK = 37;

    public static final int CMD_END = 30;

    public static final int CMD_SELECT = 140;

    public static final int CMD_VOLUME = 252;

    public static final int CMD_SPEAKER_STATUS = 186;

    public static final int CMD_STOP = 178;

    public static final int CMD_NEXT = 176;

    public static final int CMD_PREV = 177;

    public static final int CMD_REPEAT = 192;

    public static final int CMD_SHUFFLE = 220;

    public static final int CMD_ADD_FAV = 45;

    public static final int CMD_RMV_FAV = 46;

    public static final int CMD_HOME = 172;

    public static final int CMD_MEDIA_BROWSE = 154;

    public static final int CMD_PLAY_PAUSE = 179;

    public static final int CMD_VOL_UP = 175;

    public static final int CMD_VOL_DOWN = 174;

    public static final int CMD_SEEK = 251;

    /**
     * Action type from available media sources
     */
    // Action type when registered for data change events for the source list
    public static final String DATACHANGED_BROWSE = "browse";

    // Action type when registered for data change events for the playback
    // events
    public static final String DATACHANGED_STATUS = "status";

    // Action type when requested for if the current media server is playing or
    // not.
    public static final String DATACHANGED_PLAY = "play";
}
