// Stand-in for Google Play services analytics' Tracker (not served by any registry):
// a hit is only written to the device log, nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.d("Tracker", hit.toString());
    }
}
