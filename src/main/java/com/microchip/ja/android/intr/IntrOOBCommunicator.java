/*
 * Navigation callback for the out-of-box setup screens, selected by code with extra values passed
 * in a Bundle.
 */
package com.microchip.ja.android.intr;

import android.os.Bundle;

public interface IntrOOBCommunicator {
	final int LOAD_NETWORK_SELECTION_SCREEN = 100;
	final int LOAD_WIFI_LISTING_SCREEN = 101;
	final int LOAD_SPEAKER_NETWORK_CONNECTING_SCREEN = 102;
	final int LOAD_SPEAKER_AUTHENTICATION_SCREEN = 103;

	public void onLoad(int screen, Bundle bundle);
}
