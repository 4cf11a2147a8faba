/*
 * Checks the speaker list's refresh icon in the main activity. In the first test the Kitchen
 * speaker is lost until a periodic search drops its row, then found again; tapping refresh must
 * bring the row back well before the next periodic search and close the loading dialog. In the
 * second test the phone's Wi-Fi info is set to a speaker's setup network, so refresh finds nothing
 * to offer. The loading dialog must stay up past 8 s and then close, leaving the empty-list text
 * and no list.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

public class SpeakerListRefreshTest extends AppHarness {

    private static final String KITCHEN = "treVolo Kitchen";

    @Test
    public void refreshIconFindsASpeakerBackBeforeTheNextSearch() throws Exception {
        startMain();
        speaker("127.0.0.3").lose();
        // The app searches every 10 s; the row goes when a search has just missed the speaker.
        await("kitchen gone", new Callable<Boolean>() {
            public Boolean call() {
                return row(KITCHEN) == null && row("treVolo Living Room") != null;
            }
        });
        speaker("127.0.0.3").find();
        main.findViewById(R.id.title_option_icon).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // A 6 s deadline is shorter than the 10 s search period, so a row that comes back within
        // it came from the refresh. Polled every 50 ms, that is about 120 rounds.
        long end = System.currentTimeMillis() + 6000;
        while (row(KITCHEN) == null) {
            assertTrue("kitchen not back before the next search", System.currentTimeMillis() < end);
            idle(50);
        }
        // The loading dialog is expected to close once the refresh has found the speaker.
        assertFalse(loading.isShowing());
    }

    @Test
    public void onASpeakersSetupWifiTheListIsEmptyAndRefreshGivesUpAfter10s() throws Exception {
        startMain();
        // The phone joined a speaker's own setup Wi-Fi: the speakers found are not offered.
        WifiInfo setupWifi = ShadowWifiInfo.newInstance();
        shadowOf(setupWifi).setSSID("treVolo Wi-Fi 0003");
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(setupWifi);
        main.findViewById(R.id.title_option_icon).performClick();
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // After 8 s of idle time the dialog must still show, so the refresh does not give up
        // early; the await below then waits for it to close.
        idle(8000);
        assertTrue(loading.isShowing());
        await("loading given up", new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        assertTrue(main.findViewById(R.id.speaker_empty_text).isShown());
        assertFalse(main.findViewById(R.id.list_speakers).isShown());
    }
}
