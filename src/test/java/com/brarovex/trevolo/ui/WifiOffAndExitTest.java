/*
 * Simulates losing Wi-Fi while the main activity runs and checks both answers to the no-Wi-Fi
 * dialog. wifiOff disables the shadow WifiManager and drops every network from the shadow
 * ConnectivityManager. It then broadcasts a disabled Wi-Fi state and returns the dialog the app
 * shows in response. The first test calls it twice: once from the settings screen, choosing Wi-Fi
 * settings, and again once the empty speaker list is back, choosing exit.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ListView;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class WifiOffAndExitTest extends AppHarness {

    private AlertDialog wifiOff() throws Exception {
        ((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ConnectivityManager networks = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(networks).clearAllNetworks();
        // With the active network also null, a connectivity check finds no network at all, not
        // only Wi-Fi disabled.
        shadowOf(networks).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // Lets the broadcast be handled and the dialog shown before it is fetched.
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.no_wifi_message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void wifiOffEmptiesTheListAndOffersWifiSettingsOrExit() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        // Opening the drawer and then settings means Wi-Fi is lost while the speaker list is not
        // on screen.
        main.findViewById(R.id.title_drawer_icon).performClick();
        main.findViewById(R.id.settings_layout).performClick();
        wifiOff().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button opens the system Wi-Fi settings through its action, not an explicit
        // component.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Discovery stops and the speaker list, now empty, comes back from the Settings page.
        await("the empty speaker list", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.list_speakers);
                return main.getString(R.string.trevolo_speaker).equals(text(R.id.title_text))
                        && list.isShown() && list.getAdapter().getCount() == 0;
            }
        });

        // This second loss happens on the empty speaker list, where the negative button finishes
        // the main activity.
        wifiOff().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnTheSpeakerListLeavesTheApp() throws Exception {
        startMain();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
