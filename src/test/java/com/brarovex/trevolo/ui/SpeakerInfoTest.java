package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brarovex.trevolo.R;

import org.junit.Test;

import java.util.concurrent.Callable;

public class SpeakerInfoTest extends ScreensHarness {

    @Test
    public void showsResetStepsAndRenamesTheSpeakerAndItsBluetooth() throws Exception {
        startMain();
        openInfo("treVolo Living Room");
        assertEquals("Speaker info", text(R.id.title_text));
        // Waiting here makes sure the speaker has reported its firmware version once, which the
        // later check after reopening relies on to show that value at once.
        awaitFirmwareVersion("105");

        main.findViewById(R.id.factory_reset_button).performClick();
        Dialog reset = awaitDialog(main.getString(R.string.factory_reset_text));
        assertTrue(animates(reset.findViewById(R.id.factory_animation)));
        // The positive button closes the reset steps, and the test goes on with the same info
        // page.
        press(reset, DialogInterface.BUTTON_POSITIVE);

        // Bluetooth name (the field keeps 20 characters): the app tells the user, OK leaves for the list;
        // reopened, the page reads the new name back.
        await("Bluetooth name read", new Callable<Boolean>() {
            public Boolean call() {
                // startsWith rather than equals, because the name read back may be longer than the
                // field keeps.
                return text(R.id.speakerbtname_edittext).startsWith("treVolo Living Room");
            }
        });
        main.findViewById(R.id.speakerbtname_editicon).performClick();
        done(R.id.speakerbtname_edittext, "Den BT");
        press(awaitDialog(main.getString(R.string.change_bt_name)), DialogInterface.BUTTON_POSITIVE);
        await("speaker list", new Callable<Boolean>() {
            public Boolean call() {
                // Both halves are needed: the row proves the list is shown, and the missing
                // Bluetooth field proves the info page has really been left.
                return row("treVolo Living Room") != null && main.findViewById(R.id.speakerbtname_edittext) == null;
            }
        });
        openInfo("treVolo Living Room");
        // The firmware version the speaker reported before shows at once.
        assertEquals(main.getString(R.string.firmware_version, "105"), text(R.id.firmwareversion_text));
        await("new Bluetooth name read", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.speakerbtname_edittext).equals("Den BT");
            }
        });

        main.findViewById(R.id.speakername_editicon).performClick();
        done(R.id.speakername_edittext, "Den");
        await("speaker renamed", new Callable<Boolean>() {
            public Boolean call() {
                return "Den".equals(speaker("127.0.0.2").name);
            }
        });
    }

    @Test
    public void aRenameTheSpeakerRefusesShowsTheFailure() throws Exception {
        startMain();
        openInfo("treVolo Living Room");
        standIn.http.get(standIn.speakers.indexOf(speaker("127.0.0.2"))).removeContext("/goform");
        main.findViewById(R.id.speakername_editicon).performClick();
        done(R.id.speakername_edittext, "Den");
        press(awaitDialog(main.getString(R.string.failure_setting_name)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("treVolo Living Room", speaker("127.0.0.2").name);
        // The same name entered again is sent again.
        main.findViewById(R.id.speakername_editicon).performClick();
        done(R.id.speakername_edittext, "Den");
        // A second failure dialog can only appear if the repeated "Den" was sent again rather than
        // treated as already set.
        awaitDialog(main.getString(R.string.failure_setting_name));
    }

    /** Types the text into the field and presses the keyboard's Done. */
    private void done(int field, String text) {
        EditText edit = (EditText) main.findViewById(field);
        // The edit icon must have enabled the field; typing into a disabled field would go
        // unnoticed and the test would wait for nothing.
        assertTrue(edit.isEnabled());
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
