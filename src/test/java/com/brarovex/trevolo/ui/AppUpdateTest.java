/*
 * Drives the Settings screen's app upgrade through several checks against cloud folders that the
 * test swaps between steps. A newer listed version with its APK is downloaded and handed to the
 * package installer, and a listed version with no APK closes the download without an install. An
 * equal version reports that the app is the latest, an empty folder reports a failed check, and
 * versions are compared part by part. Before each tap on the upgrade row the test reassigns
 * standIn.cloud, and cloudListing builds each folder with only an updatesw.xml in it.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.brarovex.trevolo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class AppUpdateTest extends ScreensHarness {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerAppIsDownloadedAndInstalledUnlessNotServedTheSameIsLatestNoFileFails() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        // Waiting for the first preset makes sure the speaker's My Channel has loaded before the
        // drawer's Settings entry is used.
        await("presets loaded", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Jazz FM");
            }
        });
        main.findViewById(R.id.settings_layout).performClick();
        await("Settings", new Callable<Boolean>() {
            public Boolean call() {
                View upgrade = main.findViewById(R.id.settings_app_upgrade);
                return upgrade != null && upgrade.isShown();
            }
        });
        // Settings shows installed version 1.0, the value every listing below is compared against.
        assertEquals("1.0", text(R.id.settings_sw_text));

        // The cloud's updatesw.xml lists version 2; without Play services the app fetches the APK itself.
        main.findViewById(R.id.settings_app_upgrade).performClick();
        press(awaitDialog(main.getString(R.string.update_confirm)), DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the anonymous Callable store the started intent where the
        // assertions after the wait can read it.
        final Intent[] install = new Intent[1];
        await("package installer started", new Callable<Boolean>() {
            public Boolean call() {
                install[0] = shadowOf(main).getNextStartedActivity();
                return install[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File served = new File(standIn.cloud, "download.vendor.example/wifispk/benq-trevolo-premium/trevolopremium.apk");
        // The file the install intent points at must hold exactly the bytes of the APK in the
        // cloud folder, so the download copies it unchanged.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

        // A newer version listed but no APK served: the loading shown for the download closes, no installer starts.
        standIn.cloud = cloudListing("2");
        main.findViewById(R.id.settings_app_upgrade).performClick();
        Dialog confirm = awaitDialog(main.getString(R.string.update_confirm));
        // Counting the dialogs shown before pressing OK means the dialog at index before is the
        // first one shown after the press, the download's progress dialog.
        int before = ShadowDialog.getShownDialogs().size();
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        final Dialog download = ShadowDialog.getShownDialogs().get(before);
        assertTrue(download instanceof ProgressDialog);
        await("download given up", new Callable<Boolean>() {
            public Boolean call() {
                return !download.isShowing();
            }
        });
        // No activity was started, so the failed download never reached the package installer.
        assertNull(shadowOf(main).getNextStartedActivity());

        standIn.cloud = cloudListing("1");
        main.findViewById(R.id.settings_app_upgrade).performClick();
        press(awaitDialog(main.getString(R.string.update_apk_latest)), DialogInterface.BUTTON_POSITIVE);

        // A new, empty folder has no updatesw.xml, and the app reports that as a failed update
        // check.
        standIn.cloud = folder.newFolder();
        main.findViewById(R.id.settings_app_upgrade).performClick();
        awaitDialog(main.getString(R.string.get_update_failed));

        // Versions compare part by part: of 0.9.9 and 1.0 the latest is 1.0, the installed one;
        // 1.10 is newer than an installed 1.9.1.
        standIn.cloud = cloudListing("0.9.9", "1.0");
        main.findViewById(R.id.settings_app_upgrade).performClick();
        press(awaitDialog(main.getString(R.string.update_apk_latest)), DialogInterface.BUTTON_POSITIVE);
        // Robolectric's package manager lets the test change the installed version name. Reopening
        // Settings and waiting for 1.9.1 confirms the app has read the new value before the next
        // check runs.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.9.1";
        main.findViewById(R.id.settings_layout).performClick();
        await("Settings again", new Callable<Boolean>() {
            public Boolean call() {
                View version = main.findViewById(R.id.settings_sw_text);
                return version != null && text(R.id.settings_sw_text).equals("1.9.1");
            }
        });
        // Compared part by part, 10 is greater than 9, so 1.10 is newer than 1.9.1 and the confirm
        // dialog appears. Compared as text, "1.10" would sort below "1.9.1".
        standIn.cloud = cloudListing("1.10");
        main.findViewById(R.id.settings_app_upgrade).performClick();
        awaitDialog(main.getString(R.string.update_confirm));
    }

    /** A cloud folder whose updatesw.xml lists these app versions, with nothing else. */
    private File cloudListing(String... versions) throws Exception {
        // Each listing is a fresh temporary folder, so nothing from earlier steps is in it,
        // including the APK, which is why a listed version 2 has no APK to download.
        File cloud = folder.newFolder();
        File xml = new File(cloud, "ota.example/qota/wifispk/product/updatesw.xml");
        xml.getParentFile().mkdirs();
        String apks = "";
        for (String version : versions) {
            // For the versions "0.9.9" and "1.0" the written file reads
            // <apks><apk><version>0.9.9</version></apk><apk><version>1.0</version></apk></apks>.
            apks += "<apk><version>" + version + "</version></apk>";
        }
        Files.write(xml.toPath(), ("<apks>" + apks + "</apks>").getBytes("UTF-8"));
        return cloud;
    }
}
