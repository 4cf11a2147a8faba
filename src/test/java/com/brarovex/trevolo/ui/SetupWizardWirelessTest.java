package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.models.JBAWifiList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The phone's Wi-Fi is Robolectric's: the test sets the scan results (the speaker's access point and
 * the home network) and, as the system would, tells the app when a join it asked for is done.
 */
public class SetupWizardWirelessTest extends ScreensHarness {

    private static final String SPEAKER_AP = "treVolo Wi-Fi 0003";
    private static final String HOME_BSSID = "02:00:00:00:00:01";

    private Application app;
    private WifiManager wifi;

    @Before
    public void phoneOnTheHomeNetwork() {
        app = RuntimeEnvironment.getApplication();
        // With the permission and a provider on, the app gets scan results; locationOffOrRefused
        // turns these off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The speaker's access point is open ("[ESS]"), the home network is WPA2 and so asks for a
        // key.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(SPEAKER_AP, "02:1e:c0:00:00:03", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration takes the SSID in double quotes, and getSSID gives it back quoted, as
        // joined() compares.
        home.SSID = "\"HomeNet\"";
        home.BSSID = HOME_BSSID;
        // The phone starts on the home network, as it would before setup.
        wifi.enableNetwork(wifi.addNetwork(home), true);
        wifi.reconnect();
    }

    @Test
    public void theSpeakerJoinsTheHomeNetworkAppearsAndIsRenamed() throws Exception {
        joinHomeNetworkThroughTheSpeaker();
        View success = awaitPage(SetupSuccessPageFragment.class, 60000);
        EditText name = (EditText) success.findViewById(R.id.setup_wizard_set_name_edittext);
        assertEquals(SPEAKER_AP, name.getText().toString());
        // The key typed in chooseHomeNetwork must reach the speaker.
        assertEquals("secret12", speaker("127.0.0.9").info.getProperty("key"));

        name.setText("Den");
        success.findViewById(R.id.wizard_done_button).performClick();
        await("speaker renamed and wizard closed", new Callable<Boolean>() {
            public Boolean call() {
                return "Den".equals(speaker("127.0.0.9").name) && wizard.isFinishing();
            }
        });
    }

    @Test
    public void aSpeakerThatDoesNotAnswerFailsAndRetryGoesBackToTheWirelessPage() throws Exception {
        // The speaker's HTTP server stops first, so its configuration gets no answer.
        standIn.http.get(standIn.speakers.indexOf(speaker("127.0.0.9"))).stop(0);
        joinHomeNetworkThroughTheSpeaker();
        View fail = awaitPage(SetupFailPageFragment.class, 20000);
        fail.findViewById(R.id.wizard_retry_button).performClick();
        // The wizard is back on the wireless page: its hint animation runs.
        assertTrue(animates(awaitPage(SetupWirelessPageFragment.class, 20000).findViewById(R.id.press_wifi)));
    }

    @Test
    public void aPhoneAlreadyOnTheSpeakerAccessPointJoinsItAgainToConfigureIt() throws Exception {
        // Joined outside the app, the speaker's access point is not among the phone's saved networks.
        WifiInfo onSpeaker = ShadowWifiInfo.newInstance();
        shadowOf(onSpeaker).setSSID(SPEAKER_AP);
        shadowOf(wifi).setConnectionInfo(onSpeaker);
        DhcpInfo dhcp = new DhcpInfo();
        // The same gateway value joined() later reports for the speaker's access point.
        dhcp.gateway = 0x0900007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        joinHomeNetworkThroughTheSpeaker();
        await("speaker configured", new Callable<Boolean>() {
            public Boolean call() {
                return "secret12".equals(speaker("127.0.0.9").info.getProperty("key"));
            }
        });
    }

    @Test
    public void aRescanKeepsTheChosenNetworkShownAndOneWithoutAddressGoesOn() throws Exception {
        startMain();
        startWizard();
        View devices = toSpeakerList();
        // Gateway 0 keeps the one Robolectric's join set.
        joined(SPEAKER_AP, 0);
        awaitEnabled(devices.findViewById(R.id.wizard_next_button)).performClick();
        final View networks = chooseHomeNetwork();
        // Tapping the list scans again, and a network now comes before the one chosen.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:00", "[ESS]", -45, 2462),
                ShadowScanResult.newInstance("HomeNet", HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        final Spinner spinner = (Spinner) networks.findViewById(R.id.setup_wizard_wifi_spinner);
        // The spinner must have reported the choice before the tap that rescans.
        idle(1000); // the spinner has reported the choice
        // Down then up at one point make a tap.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await("rescanned", new Callable<Boolean>() {
            public Boolean call() {
                // One more entry than the two scanned networks: setSelection(1) picks the first
                // network, now Cafe.
                return spinner.getCount() == 3;
            }
        });
        // The rescan moved HomeNet down one row, yet it stays the one chosen.
        assertEquals("HomeNet", ((JBAWifiList) spinner.getSelectedItem()).getWifiName());

        // An open network the scan gives no address for goes on at once, leaving nothing loading.
        spinner.setSelection(1);
        await("open network chosen", new Callable<Boolean>() {
            public Boolean call() {
                return !networks.findViewById(R.id.setup_wizard_password).isShown();
            }
        });
        awaitEnabled(networks.findViewById(R.id.wizard_next_button)).performClick();
        awaitPage(SetupPageThreeFragment.class, 20000);
        // No progress dialog may be left once the wizard goes on.
        assertFalse(loading());
    }

    @Test
    public void aSpeakerAccessPointThePhoneCannotJoinOffersRetry() throws Exception {
        // The join the app asks for never happens, so the speaker's access point is never reached.
        shadowOf(wifi).setAddNetworkFailure();
        startMain();
        startWizard();
        toSpeakerList();
        // No join within 15 s: Retry tries again.
        Dialog retry = awaitDialog(wizard.getString(R.string.connect_fail));
        // The failure closed the loading dialog; Retry opens it again.
        assertFalse(loading());
        press(retry, DialogInterface.BUTTON_POSITIVE);
        assertTrue(loading());
    }

    @Test
    public void aHomeNetworkNotJoinedWithTheKeyOffersRetry() throws Exception {
        chooseHomeNetworkThroughTheSpeaker();
        // No join reported within 20 s (a wrong key): Retry joins again, and the speaker is configured next.
        press(awaitDialog(wizard.getString(R.string.connect_fail)), DialogInterface.BUTTON_POSITIVE);
        // After Retry, this join is reported, so configuration goes on.
        joined("HomeNet", 0);
        awaitPage(SetupPageThreeFragment.class, 20000);
    }

    @Test
    public void locationOffOrRefused() throws Exception {
        // Location switched off: the wireless branch opens its settings, and goes on once it is on.
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off, so no location source is on.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startMain();
        startWizard();
        awaitPage(SetupNetPageFragment.class, 20000).findViewById(R.id.setup_selectnet_wirelesslayout).performClick();
        final Intent[] settings = new Intent[1];
        await("location settings opened", new Callable<Boolean>() {
            public Boolean call() {
                // Each call takes the next started activity off the queue, so the intent is kept
                // once it comes.
                ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
                settings[0] = started == null ? null : started.intent;
                return settings[0] != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings[0].getAction());
            }
        });
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Reported only after GPS is on again, so the wizard goes on to the wireless page.
        shadowOf(wizard).receiveResult(settings[0], Activity.RESULT_OK, null);
        // Previous goes back to the first page, where the next part starts.
        awaitPage(SetupWirelessPageFragment.class, 20000).findViewById(R.id.wizard_previous_button).performClick();

        // Location refused for the speaker access points: back to the first page.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        toSpeakerList();
        refuseLocation(null);
        awaitPage(SetupNetPageFragment.class, 20000);

        // Allowed for the speaker's access point, refused for the home networks: Cancel leaves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        View devices = toSpeakerList();
        joined(SPEAKER_AP, 0);
        // The request made for the speaker's access point, so refuseLocation waits for a newer
        // one.
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        awaitEnabled(devices.findViewById(R.id.wizard_next_button)).performClick();
        refuseLocation(asked);
        press(awaitDialog(wizard.getString(R.string.need_permission)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wizard.isFinishing());
    }

    /** From the wizard's first page to the list of speaker access points. */
    private View toSpeakerList() throws Exception {
        awaitPage(SetupNetPageFragment.class, 20000).findViewById(R.id.setup_selectnet_wirelesslayout).performClick();
        awaitPage(SetupWirelessPageFragment.class, 20000).findViewById(R.id.wizard_next_button).performClick();
        return awaitPage(SetupPageOneFragment.class, 20000);
    }

    /** Waits until the app asks for location again (after the request given), and refuses it. */
    private void refuseLocation(final ShadowActivity.PermissionsRequest before) throws Exception {
        await("location asked", new Callable<Boolean>() {
            public Boolean call() {
                ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
                // Compared by identity: only a new request counts.
                return asked != null && asked != before;
            }
        });
        // The app's own request code is answered, so the wizard takes this refusal as the answer
        // to its request.
        wizard.onRequestPermissionsResult(shadowOf(wizard).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
    }

    /** Wireless path up to the home network's join: the speaker's access point, then the home network and its key. */
    private void chooseHomeNetworkThroughTheSpeaker() throws Exception {
        startMain();
        startWizard();
        // The only speaker access point found is joined.
        View devices = toSpeakerList();
        joined(SPEAKER_AP, 0);
        awaitEnabled(devices.findViewById(R.id.wizard_next_button)).performClick();
        chooseHomeNetwork().findViewById(R.id.wizard_next_button).performClick();
    }

    /** Wireless path up to the speaker's configuration: its access point, the home network and its key. */
    private void joinHomeNetworkThroughTheSpeaker() throws Exception {
        chooseHomeNetworkThroughTheSpeaker();
        joined("HomeNet", 0);
        // Gateway 0 keeps joined()'s wait going until the app joins the speaker's access point
        // again.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo()); // no gateway until the next join

        // Back on the speaker's access point, whose DHCP gateway is the speaker.
        awaitPage(SetupPageThreeFragment.class, 20000);
        // The gateway is given so the app finds the speaker at it.
        joined(SPEAKER_AP, 0x0900007f);
    }

    /** On the home network page: the network is listed without the speaker's access point, and a WPA one asks for its key. */
    private View chooseHomeNetwork() throws Exception {
        final View networks = awaitPage(SetupPageTwoFragment.class, 20000);
        final Spinner spinner = (Spinner) networks.findViewById(R.id.setup_wizard_wifi_spinner);
        await("home network listed", new Callable<Boolean>() {
            public Boolean call() {
                // Two entries: the speaker's access point is left out of this list.
                return spinner.getCount() == 2;
            }
        });
        // Index 1 is the first network.
        spinner.setSelection(1);
        await("key asked", new Callable<Boolean>() {
            public Boolean call() {
                return networks.findViewById(R.id.setup_wizard_password).isShown();
            }
        });
        ((EditText) networks.findViewById(R.id.setup_wizard_password)).setText("secret12");
        return networks;
    }

    private static View awaitEnabled(final View view) throws Exception {
        await("enabled", new Callable<Boolean>() {
            public Boolean call() {
                return view.isEnabled();
            }
        });
        return view;
    }

    /** True while a loading (progress) dialog shows. */
    private static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The loading dialog is a ProgressDialog; a closed one stays in the shown list but
            // does not count.
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the app has joined this network (Robolectric's join sets a DHCP gateway of its own),
     * then reports the join as the system does, with this gateway if not 0.
     */
    private void joined(final String ssid, int gateway) throws Exception {
        await("joining " + ssid, new Callable<Boolean>() {
            public Boolean call() {
                // A gateway other than 0 shows Robolectric's join is done, not just begun.
                return wifi.getConnectionInfo().getSSID().equals("\"" + ssid + "\"") && wifi.getDhcpInfo().gateway != 0;
            }
        });
        // 0 keeps the gateway Robolectric's join set.
        if (gateway != 0) {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = gateway;
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The app learns of the join only from this broadcast, as the system would send it.
        app.sendBroadcast(intent);
    }
}
