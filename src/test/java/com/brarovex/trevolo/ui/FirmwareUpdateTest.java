/*
 * Checks the firmware update offered from a speaker's info screen against the firmware listed in
 * the cloud folder. A newer build for the speaker's platform offers the update in a dialog with a
 * running animation, an equal build reports the firmware as the latest, and an empty cloud folder
 * is reported as no internet. checkFirmware opens the info, waits until the speaker reports
 * version 105 and then taps Firmware update, so every check starts from the same reported version.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import com.brarovex.trevolo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareUpdateTest extends ScreensHarness {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerFirmwareForThePlatformOffersTheUpdateTheSameIsLatest() throws Exception {
        startMain();
        // The cloud lists EVT1 106 and EVT2 105; Living Room is EVT1 at 105, Kitchen EVT2 at 105.
        checkFirmware("treVolo Living Room");
        Dialog update = awaitDialog(main.getString(R.string.firmware_update_text));
        assertTrue(animates(update.findViewById(R.id.firmware_animation)));
        press(update, DialogInterface.BUTTON_POSITIVE);

        main.onBackPressed();
        // The Kitchen speaker's platform lists 105, equal to the version it reports, so the
        // latest-firmware dialog follows.
        checkFirmware("treVolo Kitchen");
        awaitDialog(main.getString(R.string.update_fw_latest));
    }

    @Test
    public void withoutInternetTheCheckSaysSo() throws Exception {
        standIn.cloud = folder.newFolder();
        startMain();
        checkFirmware("treVolo Living Room");
        awaitDialog(main.getString(R.string.no_internet_fw_update));
    }

    /** Opens the speaker's info, waits for the version it reports and presses Firmware update. */
    private void checkFirmware(String name) throws Exception {
        openInfo(name);
        awaitFirmwareVersion("105");
        main.findViewById(R.id.firmwareupdate_button).performClick();
    }
}
