package com.microchip.ja.android.media;

import android.text.TextUtils;

/**
 * A device found on the network: a speaker (104 free, 102 zone master, 103 zone client) or a
 * media server.
 */
public class MediaDevice {

	private String uuid;
	private String name;
	private String ipAddress;
	private String macAddress;
	private int deviceType;

	/**
	 * Leaves every text field null and deviceType 0, which is none of the speaker codes above.
	 */
	public MediaDevice() {
	}

	public MediaDevice(String uuid, String name, String ipAddress,
			String macAddress, int deviceType) {
		this.uuid = uuid;
		this.name = name;
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
		this.deviceType = deviceType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Devices are the same when their MAC addresses match, since zone clients read from the zone
	 * XML carry no uuid; a device without a MAC address, such as a media server, is matched by
	 * uuid.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaDevice)) {
			return false;
		}
		MediaDevice other = (MediaDevice) o;
		// When either side has no MAC address, uuid alone decides. Two devices with neither MAC
		// nor uuid are equal, because TextUtils.equals treats two nulls as equal.
		if (TextUtils.isEmpty(macAddress) || TextUtils.isEmpty(other.macAddress)) {
			return TextUtils.equals(uuid, other.uuid);
		}
		// Both MACs are present here, and the compare is exact and case-sensitive.
		return macAddress.equals(other.macAddress);
	}

	/**
	 * Equality mixes MAC address and uuid, so no single field gives a hash that agrees with it.
	 */
	@Override
	public int hashCode() {
		// Every device hashes alike, so it stays consistent with equals, but each HashMap or
		// HashSet lookup walks all devices.
		return 0;
	}
}
