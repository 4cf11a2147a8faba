/*
 * Navigation callback that asks the host to show a media screen by code, optionally for one
 * speaker.
 */
package com.microchip.ja.android.intr;

import com.microchip.ja.android.models.JBASpeaker;

public interface IntrMediaFragmentCommunicator {

	final int LOAD_SPEAKERS = 100;
	final int LOAD_MUSIC_SOURCE = 101;
	final int LOAD_MEDIA_PLAYER = 102;
	final int LOAD_DEEZER = 103;
	final int LOAD_EQ = 104;
	public void onLoad(int screen, JBASpeaker dev);
}
