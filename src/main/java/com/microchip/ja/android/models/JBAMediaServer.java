/*
 * Builds a server from an existing MediaDevice by passing its uuid, name, IP address, MAC address
 * and device type to the MediaDevice constructor.
 */
package com.microchip.ja.android.models;

import com.microchip.ja.android.media.MediaDevice;

public class JBAMediaServer extends MediaDevice {
    public JBAMediaServer(MediaDevice mediaDevice) {
        super(mediaDevice.getUuid(), mediaDevice.getName(), mediaDevice.getIpAddress(), mediaDevice.getMacAddress(), mediaDevice.getDeviceType());

    }
}
