package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brarovex.trevolo.R;

import org.junit.Test;

public class SetupWizardCableTest extends ScreensHarness {

    @Test
    public void aSpeakerFoundWhileWaitingIsSetUp() throws Exception {
        startMain();
        startWizard();
        awaitPage(SetupNetPageFragment.class, 20000).findViewById(R.id.setup_selectnet_cablelayout).performClick();
        awaitPage(SetupCablePageFragment.class, 20000).findViewById(R.id.wizard_next_button).performClick();
        assertTrue(animates(awaitPage(SetupCableConnectingFragment.class, 20000).findViewById(R.id.progressIcon)));

        speaker("127.0.0.9").onNetwork = true; // its cable plugged in: the next search finds it
        View success = awaitPage(SetupSuccessPageFragment.class, 25000);
        assertEquals("treVolo Wi-Fi 0003", ((TextView) success.findViewById(R.id.setup_wizard_set_name_edittext)).getText().toString());
        success.findViewById(R.id.wizard_done_button).performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void noSpeakerWithinTheWaitFailsAndRetryGoesBackToTheCablePage() throws Exception {
        startMain();
        startWizard();
        awaitPage(SetupNetPageFragment.class, 20000).findViewById(R.id.setup_selectnet_cablelayout).performClick();
        awaitPage(SetupCablePageFragment.class, 20000).findViewById(R.id.wizard_next_button).performClick();
        awaitPage(SetupCableConnectingFragment.class, 20000);

        View fail = awaitPage(SetupFailPageFragment.class, 40000);
        assertTrue(shows(fail, wizard.getString(R.string.setup_wizard_fail_description)));
        fail.findViewById(R.id.wizard_retry_button).performClick();
        assertTrue(shows(awaitPage(SetupCablePageFragment.class, 20000), wizard.getString(R.string.setup_wizard_cable_description)));
    }
}
