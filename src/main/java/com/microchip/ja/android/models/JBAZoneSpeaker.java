/*
 * Speaker seen in zone setup that copies another MediaDevice's uuid, name, IP address, MAC address
 * and type through the superclass constructor. It then adds a zone name and a membership flag.
 */
package com.microchip.ja.android.models;

import android.text.TextUtils;

import com.microchip.ja.android.media.MediaDevice;

public class JBAZoneSpeaker extends MediaDevice {

	private String zoneName;
	private boolean isPartOfZone;

	public JBAZoneSpeaker(MediaDevice mediaDevice) {
		super(mediaDevice.getUuid(), mediaDevice.getName(), mediaDevice
				.getIpAddress(), mediaDevice.getMacAddress(), mediaDevice
				.getDeviceType());
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public boolean isPartOfZone() {
		return isPartOfZone;
	}

	public void setPartOfZone(boolean isPartOfZone) {
		this.isPartOfZone = isPartOfZone;
	}

	/**
	 * Equality compares uuids with TextUtils.equals, so name, zone and flag are ignored and two
	 * null uuids match.
	 */
	@Override
	public boolean equals(Object o) {
		String tmpUuid = "";
		if (o instanceof JBAZoneSpeaker) {
			JBAZoneSpeaker other = (JBAZoneSpeaker) o;
			tmpUuid = other.getUuid();
		}
		return TextUtils.equals(this.getUuid(), tmpUuid);

	}

	/**
	 * Hashes the uuid directly, so getUuid() must be non-null when a speaker goes into a
	 * hash-based collection.
	 */
	@Override
	public int hashCode() {
		return this.getUuid().hashCode();
	}
}
