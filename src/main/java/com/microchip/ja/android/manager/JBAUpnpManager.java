package com.microchip.ja.android.manager;

import com.microchip.ja.android.media.MediaDevice;

/**
 * SKELETON: the members the code calls, with empty bodies, until the UPnP work fills them in.
 */
public class JBAUpnpManager {

	private static JBAUpnpManager INSTANCE;

	public interface IntrSpeakerListener {
		void onSpeakerAdded(MediaDevice mediaDevice);

		void onSpeakerRemoved(MediaDevice mediaDevice);

		void setSpeakerVolume(String deviceUuid, int volume);

		void setSpeakerZoneStatus(String deviceUuid, String macAddress, int zoneStatus);
	}

	public interface IntrMediaServerListener {
		void onMediaServerAdded(MediaDevice mediaDevice);

		void onMediaServerRemoved(MediaDevice mediaDevice);
	}

	public static synchronized JBAUpnpManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new JBAUpnpManager();
		}
		return INSTANCE;
	}

	public void startUpnp() {
	}

	public void stopUpnp() {
	}

	public void refreshUpnpSearch() {
	}

	public void pulltoRefreshAction() {
	}

	public boolean isRefreshing() {
		return false;
	}

	public String getServerName() {
		return "";
	}

	public int createZone(String masterUuid, String macAddresses, String zoneName) {
		return -1;
	}

	public int addSpeakertoExistingZone(String deviceUuid, String zoneSsid) {
		return -1;
	}

	public int moveSpeakerToZone(String masterSpeakerId, String zoneId, String clientMacId) {
		return -1;
	}

	public boolean removeSpeakerFromZone(String masterSpeakerUuid, String macAddress) {
		return false;
	}

	public int deleteZone(String masterSpeakerUuid) {
		return -1;
	}

	public int setZoneVolume(String masterUuid, boolean wholeZone, String macAddress, int delta) {
		return -1;
	}
}
