/*
 * Checks what the app does when the selected speaker stops answering or powers off. control()
 * opens My Channel for the Living Room speaker and waits for its first preset title, so each test
 * starts with a speaker that has answered once. With the speaker silent, opening USB from the
 * drawer must bring a no-response dialog whose positive button stays on My Channel and whose
 * negative button returns to the speaker list. A power-off must be told in a dialog and then leave
 * only the Kitchen row in the list.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class SpeakerLossTest extends AppHarness {

    private static final String LIVING_ROOM = "treVolo Living Room";

    /** Selects the Living Room and waits until its presets are read. */
    private void control() throws Exception {
        startMain();
        selectSpeaker(LIVING_ROOM);
        await("presets", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Jazz FM");
            }
        });
    }

    /** Waits for a shown dialog with this message. */
    private AlertDialog dialog(final int message) throws Exception {
        // A one-element array lets the anonymous Callable hand back the dialog it found, since it
        // can only capture final locals.
        final AlertDialog[] shown = new AlertDialog[1];
        await(main.getString(message), new Callable<Boolean>() {
            public Boolean call() {
                shown[0] = ShadowAlertDialog.getLatestAlertDialog();
                // Matching the message as well as isShowing avoids taking an earlier dialog that
                // is still the latest one recorded.
                return shown[0] != null && shown[0].isShowing()
                        && main.getString(message).equals(String.valueOf(shadowOf(shown[0]).getMessage()));
            }
        });
        return shown[0];
    }

    private void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Idling 100 ms lets the main looper run what the click posted before the test checks the
        // result.
        idle(100);
    }

    private void awaitSpeakerList() throws Exception {
        await("speaker list", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.trevolo_speaker).equals(text(R.id.title_text))
                        && main.findViewById(R.id.speakers_mainlayout).isShown();
            }
        });
    }

    @Test
    public void noReplyIn10sOffersRetryOrTheSpeakerList() throws Exception {
        control();
        speaker("127.0.0.2").silent = true;
        main.findViewById(R.id.title_drawer_icon).performClick();
        main.findViewById(R.id.usb_layout).performClick();
        AlertDialog dialog = dialog(R.string.speaker_no_response);
        // Positive is the retry choice: the dialog closes and the title stays on My Channel.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("My Channel", text(R.id.title_text));

        main.findViewById(R.id.usb_layout).performClick();
        // The second request is again unanswered, so the same dialog returns; its negative button
        // goes back to the speaker list.
        click(dialog(R.string.speaker_no_response), AlertDialog.BUTTON_NEGATIVE);
        awaitSpeakerList();
    }

    @Test
    public void powerOffIsToldAndTheSpeakerLeavesTheList() throws Exception {
        control();
        speaker("127.0.0.2").powerOff();
        click(dialog(R.string.power_off), AlertDialog.BUTTON_POSITIVE);
        awaitSpeakerList();
        // The powered-off speaker's row is gone while the Kitchen row still shows.
        assertNull(row(LIVING_ROOM));
        assertTrue(row("treVolo Kitchen").isShown());
    }
}
