/*
 * Navigation callback for speaker settings screens, chosen by code with Bundle parameters; codes
 * are unique within this interface, though same-named codes elsewhere carry other numbers.
 */
package com.microchip.ja.android.intr;

import android.os.Bundle;

public interface IntrSpeakerSettingCommunicator {

	final int LOAD_DEEZER_SCREEN = 100;
	final int LOAD_WIFI_SCREEN = 101;
	final int LOAD_FIRMWARE_UPDATE_SCREEN = 102;
	final int LOAD_SPEAKERS_SETTINGS = 103;
	final int LOAD_MUSIC_SERVICES_SCREEN = 104;
	final int LOAD_NETWORK_SELECTION_SCREEN = 105;
	final int LOAD_SPEAKER_AUTHENTICATION_SCREEN = 106;
	final int LOAD_SPEAKER_NETWORK_CONNECTING_SCREEN = 107;

	public void onLoad(int screen, Bundle params);
}
