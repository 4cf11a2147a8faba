package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.brarovex.trevolo.R;

import org.junit.Test;

import java.util.concurrent.Callable;

public class SystemInfoTest extends ScreensHarness {

    @Test
    public void showsWhatTheSpeakerReportsAndTheTip() throws Exception {
        startMain();
        openInfo("treVolo Living Room");
        // Once Speaker info has all versions, System info asks for none; an answer that arrives after
        // System info is left would reach the fragment no longer shown, and the app stops there.
        awaitFirmwareVersion("105");
        main.findViewById(R.id.system_info_button).performClick();
        await("system info filled", new Callable<Boolean>() {
            public Boolean call() {
                View mac = main.findViewById(R.id.bluetooth_mac_addr);
                // Several fields are awaited together, so the exact checks below run only after
                // every one of them has been filled.
                return mac != null && text(R.id.connection_type).equals("Wi-Fi")
                        && text(R.id.module_cne_ver).equals("CNE: 3.4") && text(R.id.bluetooth_mac_addr).length() > 0;
            }
        });
        assertEquals("System info", text(R.id.title_text));
        assertEquals("treVolo Living Room", text(R.id.speaker_name_text));
        assertEquals("127.0.0.2", text(R.id.ip_address));
        assertEquals("0.0.4", text(R.id.protocol_ver));
        assertEquals("App: 1.0.2", text(R.id.fw_app_ver));
        assertEquals("App: 5.1.0", text(R.id.module_app_ver));
        assertEquals("00:1E:C0:00:00:01", text(R.id.wifi_mac_addr));
        assertEquals("00:1E:C0:00:00:02", text(R.id.bluetooth_mac_addr));

        // On System info the title's option icon opens the tip page.
        main.findViewById(R.id.title_option_icon).performClick();
        await("tip shown", new Callable<Boolean>() {
            public Boolean call() {
                View tip = main.findViewById(R.id.tip_animation);
                return tip != null && tip.isShown();
            }
        });
        assertEquals("Finding system info", text(R.id.title_text));
        assertTrue(animates(main.findViewById(R.id.tip_animation)));
        assertTrue(animates(main.findViewById(R.id.items_animation)));
    }

    @Test
    public void aMacOfSixteenCharactersShowsWithoutABluetoothMac() throws Exception {
        startMain();
        // "00:1E:C0:00:00:1" has 16 characters, one short of the 17 in "00:1E:C0:00:00:01"; the
        // test expects it shown unchanged as the Wi-Fi MAC.
        speaker("127.0.0.2").mac = "00:1E:C0:00:00:1";
        openInfo("treVolo Living Room");
        awaitFirmwareVersion("105");
        main.findViewById(R.id.system_info_button).performClick();
        await("MAC shown", new Callable<Boolean>() {
            public Boolean call() {
                View mac = main.findViewById(R.id.wifi_mac_addr);
                return mac != null && text(R.id.wifi_mac_addr).equals("00:1E:C0:00:00:1");
            }
        });
        // With the short MAC the Bluetooth MAC field stays empty.
        assertEquals("", text(R.id.bluetooth_mac_addr));
    }

    @Test
    public void aSpeakerThatNeverReportsItsVersionsShowsNAAndItsFirmwareCheckFails() throws Exception {
        startMain();
        // The silent speaker never answers, so the info page gets no versions and the firmware
        // check ends in its failure dialog.
        speaker("127.0.0.2").silent = true;
        openInfo("treVolo Living Room");
        main.findViewById(R.id.firmwareupdate_button).performClick();
        press(awaitDialog(main.getString(R.string.get_update_failed)), DialogInterface.BUTTON_POSITIVE);

        main.findViewById(R.id.system_info_button).performClick();
        await("versions not known", new Callable<Boolean>() {
            public Boolean call() {
                View protocol = main.findViewById(R.id.protocol_ver);
                return protocol != null && text(R.id.protocol_ver).equals("N/A");
            }
        });
        assertEquals("App: N/A", text(R.id.fw_app_ver));
        assertEquals("CNE: N/A", text(R.id.module_cne_ver));
        // The IP address is still shown, since the test expects it without any reply from the
        // speaker.
        assertEquals("127.0.0.2", text(R.id.ip_address));
    }

    @Test
    public void aReplyWithoutTheSignalStrengthStillShowsTheNetwork() throws Exception {
        startMain();
        speaker("127.0.0.2").info.setProperty("signal", "");
        openInfo("treVolo Living Room");
        awaitFirmwareVersion("105");
        main.findViewById(R.id.system_info_button).performClick();
        await("network shown", new Callable<Boolean>() {
            public Boolean call() {
                View mac = main.findViewById(R.id.wifi_mac_addr);
                return mac != null && text(R.id.connection_type).equals("Wi-Fi")
                        && text(R.id.wifi_mac_addr).equals("00:1E:C0:00:00:01");
            }
        });
    }
}
