package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SetupWizardCableTest extends ScreensHarness {

    @Test
    public void aSpeakerFoundWhileWaitingIsSetUpANameItRefusesCanBeLeft() throws Exception {
        startMain();
        startWizard();
        awaitPage(SetupNetPageFragment.class, 20000).findViewById(R.id.setup_selectnet_cablelayout).performClick();
        awaitPage(SetupCablePageFragment.class, 20000).findViewById(R.id.wizard_next_button).performClick();
        // The progress icon must be animating, which shows the connecting page is actively
        // searching.
        assertTrue(animates(awaitPage(SetupCableConnectingFragment.class, 20000).findViewById(R.id.progressIcon)));

        speaker("127.0.0.9").onNetwork = true; // its cable plugged in: the next search finds it
        // Allows 25 s so at least one more search can run after the flag is set.
        View success = awaitPage(SetupSuccessPageFragment.class, 25000);
        // The suggested name is the speaker's current one.
        assertEquals("treVolo Wi-Fi 0003", ((TextView) success.findViewById(R.id.setup_wizard_set_name_edittext)).getText().toString());

        // The speaker refuses the new name: OK tries again, now with the speaker not answering, Cancel leaves the wizard.
        standIn.http.get(standIn.speakers.indexOf(speaker("127.0.0.9"))).removeContext("/goform");
        ((TextView) success.findViewById(R.id.setup_wizard_set_name_edittext)).setText("Den");
        success.findViewById(R.id.wizard_done_button).performClick();
        Dialog refused = awaitDialog(wizard.getString(R.string.failure_setting_name));
        // With the server stopped, the retry that OK triggers gets no answer and fails again.
        standIn.http.get(standIn.speakers.indexOf(speaker("127.0.0.9"))).stop(0);
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // The same failure dialog returns after the retry, and Cancel closes the wizard.
        press(awaitDialog(wizard.getString(R.string.failure_setting_name)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wizard.isFinishing());
        // Neither attempt changed the speaker's name.
        assertEquals("treVolo Wi-Fi 0003", speaker("127.0.0.9").name);
    }

    @Test
    public void noSpeakerWithinTheWaitFailsAndRetryGoesBackToTheCablePage() throws Exception {
        startMain();
        startWizard();
        awaitPage(SetupNetPageFragment.class, 20000).findViewById(R.id.setup_selectnet_cablelayout).performClick();
        awaitPage(SetupCablePageFragment.class, 20000).findViewById(R.id.wizard_next_button).performClick();
        awaitPage(SetupCableConnectingFragment.class, 20000);
        // The wait has to survive the activity being stopped and resumed.
        wizardController.pause().stop().restart().resume(); // the user leaves and comes back

        // No speaker is put on the network here, so the fail page appears only after the app's
        // full wait, hence the 40 s timeout.
        View fail = awaitPage(SetupFailPageFragment.class, 40000);
        assertTrue(shows(fail, wizard.getString(R.string.setup_wizard_fail_description)));
        fail.findViewById(R.id.wizard_retry_button).performClick();
        assertTrue(shows(awaitPage(SetupCablePageFragment.class, 20000), wizard.getString(R.string.setup_wizard_cable_description)));
    }

    @Test
    public void wifiOffShowsTheWizardsOwnMessageAndExitLeaves() throws Exception {
        startMain();
        startWizard();
        awaitPage(SetupNetPageFragment.class, 20000);
        wizardController.pause().stop().restart().resume(); // the user leaves and comes back
        Intent off = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        off.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        // Sent through the wizard itself, as the system would when Wi-Fi turns off.
        wizard.sendBroadcast(off);
        Dialog noWifi = awaitDialog(wizard.getString(R.string.no_wifi_message));
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown += d.isShowing() ? 1 : 0;
        }
        // Counting only dialogs still showing shows the main screen underneath opened none of its
        // own.
        assertEquals("the speaker list below asks nothing while the wizard shows", 1, shown);
        press(noWifi, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wizard.isFinishing());
    }
}
