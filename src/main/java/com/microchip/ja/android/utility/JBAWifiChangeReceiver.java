/*
 * Turns Wi-Fi and connectivity broadcasts into string events for one listener: Wi-Fi turned off,
 * scan results ready, network connected, supplicant association completed, and connectivity
 * available. Several of these can fire for the same connection, so the listener may receive more
 * than one event per change.
 */
package com.microchip.ja.android.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.microchip.ja.android.constants.JBAConstants;

public class JBAWifiChangeReceiver extends BroadcastReceiver {
    /**
     * Called without a null check in every branch, so the receiver must be constructed with a
     * listener.
     */
    private OnWifiStateChangedListener mOnWifiStateChangedListener;

    public JBAWifiChangeReceiver(OnWifiStateChangedListener listener) {
        this.mOnWifiStateChangedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // -1 is the fallback when the extra is missing. It and every state other than disabled
            // are ignored.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                    mOnWifiStateChangedListener.onWifiStateChanged(JBAConstants.TAG_WIFI_STATE_DISABLED);
                    break;
            }
        } else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            mOnWifiStateChangedListener.onWifiStateChanged(JBAConstants.TAG_WIFI_RESULT_AVAILABLE);
        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Other network states, such as connecting or disconnected, produce no event.
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                mOnWifiStateChangedListener.onWifiStateChanged(JBAConstants.TAG_WIFI_STATE_ENABLED);
            }
        } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (supl_state == SupplicantState.COMPLETED) {
                JBALog.d("wificom", "wifi complete reeciver");
                mOnWifiStateChangedListener.onWifiStateChanged(JBAConstants.TAG_WIFI_CONNECTED);
            }
        } else if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The event fires only when JBACommonUtility.isNetworkAvailable returns true. It
            // carries the literal text shown rather than a JBAConstants value.
            boolean isConnected = JBACommonUtility.isNetworkAvailable(context);
            if (isConnected) {
                mOnWifiStateChangedListener.onWifiStateChanged("Connectivity Action");
            }
        }
    }

    public interface OnWifiStateChangedListener {
        void onWifiStateChanged(String action);
    }
}
