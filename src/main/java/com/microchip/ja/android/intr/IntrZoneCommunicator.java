/*
 * Navigation callback that switches among the zone screens by code.
 */
package com.microchip.ja.android.intr;

public interface IntrZoneCommunicator {
	final int LOAD_EMPTY_ZONE = 100;
	final int LOAD_ZONE_CREATION = 101;
	final int LOAD_ZONE_INFO = 102;

	public void onLoad(int screen);
}
