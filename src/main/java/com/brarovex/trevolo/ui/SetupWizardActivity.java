/*
 * Hosts the setup wizard as one container whose page fragments are swapped in. Pages post
 * MessageEvent strings on EventBus. onEvent maps each string to a fragment and a page constant,
 * and switchToPage picks the slide direction by comparing that constant with mCurrentPage before
 * storing it. onBackPressed reads mCurrentPage to decide where back leads. On Android M and later,
 * reaching the wireless page first needs the GPS provider, or a location settings check whose
 * resolution comes back through onActivityResult. A Wi-Fi receiver, active between onStart and
 * onStop, prompts when Wi-Fi is turned off.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.utility.JBAWifiChangeReceiver;

import de.greenrobot.event.EventBus;

public class SetupWizardActivity extends FragmentActivity implements JBAWifiChangeReceiver.OnWifiStateChangedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = SetupWizardActivity.class.getSimpleName();

    /**
     * Page constant of the fragment on screen. Constants are compared numerically, so their order
     * defines which way is forward.
     */
    private int mCurrentPage;
    /**
     * Network bundle from the latest network data event, passed to page two; it is null until such
     * an event arrives.
     */
    private Bundle mTreVoloNetworkBundle;
    /**
     * Set from the launching intent; back from the first or failure page then reopens
     * WelcomeActivity.
     */
    private boolean mFromWelcome;

    private JBAWifiChangeReceiver mWifiReceiver;
    private GoogleApiClient mGoogleApiClient;

    private EventBus bus = EventBus.getDefault();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup_wizard);

        // The receiver is registered in onStart and unregistered in onStop, so it listens again
        // each time the wizard comes back.
        if (mWifiReceiver == null) {
            mWifiReceiver = new JBAWifiChangeReceiver(this);
        }

        mCurrentPage = TreVoloConstants.SETUPPAGE_SELECT_NET;
        mFromWelcome = getIntent().getBooleanExtra("INTENT_FROM_WELCOME", false);

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        SetupNetPageFragment mNetPageFragment = SetupNetPageFragment.newInstance();
        // add rather than replace, because the container is still empty when the first page goes
        // in.
        ft.add(R.id.setuppage_layout, mNetPageFragment);
        ft.commit();
    }

    /**
     * Goes straight to the wireless page when GPS is already on; otherwise it asks the location
     * settings API. After a successful resolution, onActivityResult calls this again.
     */
    private void checkGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            SetupWirelessPageFragment mWirelessPageFragment = SetupWirelessPageFragment
                    .newInstance();
            switchToPage(TreVoloConstants.SETUPPAGE_WIRELESS_DESCRIPTION, mWirelessPageFragment);
        } else {
            requestGPS();
        }
    }

    private void requestGPS() {

        // One client serves every request; onDestroy disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).
                    addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        mGoogleApiClient.connect();

        // The request only describes what the settings check should test: high accuracy, 30 s
        // interval and 5 s fastest. No location updates are requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                LogUtils.e(TAG, status.getStatusCode());
                // SUCCESS moves on to the wireless page. RESOLUTION_REQUIRED shows the system
                // dialog under request code 1000, and its answer arrives in onActivityResult.
                // SETTINGS_CHANGE_UNAVAILABLE leaves the current page showing.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        SetupWirelessPageFragment mWirelessPageFragment = SetupWirelessPageFragment.newInstance();
                        switchToPage(TreVoloConstants.SETUPPAGE_WIRELESS_DESCRIPTION, mWirelessPageFragment);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(
                                    SetupWizardActivity.this,
                                    1000);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is raised while the wizard is started and cleared in onStop.
        JBApp.setSetupWizardIng(true);
        // Page events are handled only between onStart and onStop, while the activity is
        // registered.
        bus.register(this);

        // Register broadcast receiver to check Wi-Fi state
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, filter);
    }

    @Override
    public void onStop() {
        bus.unregister(this);
        // unregister the receiver
        if (mWifiReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the exception is
                // logged instead of crashing onStop.
                unregisterReceiver(mWifiReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
        JBApp.setSetupWizardIng(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null) {
            // The client exists only if requestGPS ran at least once.
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    // EventBus
    public void onEvent(MessageEvent event) {
        // Each message string picks one page; strings not listed here are ignored.
        if (event.getMessageEvent().equals("busevent_wizard_to_firstpage")) {
            SetupNetPageFragment mNetPageFragment = SetupNetPageFragment.newInstance();
            switchToPage(TreVoloConstants.SETUPPAGE_SELECT_NET, mNetPageFragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_to_cablepage")) {
            SetupCablePageFragment mCablePageFragment = SetupCablePageFragment.newInstance();
            switchToPage(TreVoloConstants.SETUPPAGE_CABLE_DESCRIPTION, mCablePageFragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_to_wirelesspage")) {
            // On versions that pass checkAPI for M, the wireless page is reached only after the
            // GPS check.
            if (TreVoloUtility.checkAPI(Build.VERSION_CODES.M)) {
                checkGPS();
            } else {
                SetupWirelessPageFragment mWirelessPageFragment = SetupWirelessPageFragment.newInstance();
                switchToPage(TreVoloConstants.SETUPPAGE_WIRELESS_DESCRIPTION, mWirelessPageFragment);
            }
        } else if (event.getMessageEvent().equals("busevent_wizard_to_connectpage1")) {
            SetupPageOneFragment mPageOneFragment = SetupPageOneFragment.newInstance();
            switchToPage(TreVoloConstants.SETUPPAGE_SELECT_DEVICE, mPageOneFragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_to_connectpage2")) {
            SetupPageTwoFragment mPageTwoFragment = SetupPageTwoFragment.newInstance();
            // Gives page two the network bundle cached from the last network data event, which may
            // be null.
            mPageTwoFragment.setPreviousNetwork(mTreVoloNetworkBundle);
            switchToPage(TreVoloConstants.SETUPPAGE_SET_NETWORK, mPageTwoFragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_to_connectpage3")) {
            Fragment fragment;
            // The event's boolean picks the connecting page: true shows the cable page, false
            // shows page three with the event's bundle.
            if (event.getExtraBooleanData()) {// Cable Setup
                fragment = SetupCableConnectingFragment.newInstance();
            } else {// Wireless Setup
                fragment = SetupPageThreeFragment.newInstance();
                ((SetupPageThreeFragment) fragment).setBundle(event.getExtraBundleData());
                ((SetupPageThreeFragment) fragment).setNetMode(event.getExtraBooleanData());// Indicate the mode, Wired = true; Wireless = false;
            }
            switchToPage(TreVoloConstants.SETUPPAGE_CONNECTING, fragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_to_connectsuccesspage")) {
            SetupSuccessPageFragment mSuccessPageFragment = SetupSuccessPageFragment.newInstance();
            // This bundle must carry the speaker UUID, because SetupSuccessPageFragment reads it
            // as soon as its view is created.
            mSuccessPageFragment.setBundle(event.getExtraBundleData());
            switchToPage(TreVoloConstants.SETUPPAGE_SET_NAME, mSuccessPageFragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_to_connectfailpage")) {
            SetupFailPageFragment mFailPageFragment = SetupFailPageFragment.newInstance();
            mFailPageFragment.setBundle(event.getExtraBundleData());
            switchToPage(TreVoloConstants.SETUPPAGE_FAIL_INFO, mFailPageFragment);
        } else if (event.getMessageEvent().equals("busevent_wizard_network_data")) {
            // Only caches the bundle; no page change happens.
            mTreVoloNetworkBundle = event.getExtraBundleData();
        }
    }

    /**
     * The pages ask through the activity; the answer goes to the page shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The fragment currently in the container gets the result only if it implements the
        // callback; otherwise the result is dropped.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.setuppage_layout);
        if (page instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
            ((ActivityCompat.OnRequestPermissionsResultCallback) page).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A target at or above the current page slides forward, and a lower one slides backward. For
     * example, going from 3 to 1 slides backward, and from 1 to 1 slides forward.
     */
    private void switchToPage(int page, Fragment fragment) {
        // true means forward, else backward
        if (mCurrentPage <= page) {
            switchPageForwardAnimation(fragment);
        } else {
            switchPageBackwardAnimation(fragment);
        }

        mCurrentPage = page;
    }

    private void switchPageForwardAnimation(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.setuppage_layout, fragment);
        // Page changes can come from async callbacks after state is saved. commitAllowingStateLoss
        // avoids the exception, but such a change can be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    private void switchPageBackwardAnimation(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.setuppage_layout, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back never falls through to the default behaviour. Each page maps to an earlier page, a
        // confirmation dialog, a toast or leaving the wizard; any page not listed does nothing.
        switch (mCurrentPage) {
            case TreVoloConstants.SETUPPAGE_SELECT_NET://SetupNetPageFragment
            case TreVoloConstants.SETUPPAGE_FAIL_INFO://SetupFailPageFragment->click go back button
                if(mFromWelcome) {
                    Intent intent = new Intent();
                    intent.setClass(this, WelcomeActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TASK has effect only together with FLAG_ACTIVITY_NEW_TASK,
                    // so the task is kept and the speaker list stays beneath Welcome.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                // The wizard closes in both cases; Welcome is opened first only when the wizard
                // was started from it.
                finish();
                break;
            case TreVoloConstants.SETUPPAGE_CABLE_DESCRIPTION://SetupCablePageFragment
            case TreVoloConstants.SETUPPAGE_WIRELESS_DESCRIPTION://SetupWirelessPageFragment
                SetupNetPageFragment mNetPageFragment = SetupNetPageFragment.newInstance();
                switchToPage(TreVoloConstants.SETUPPAGE_SELECT_NET, mNetPageFragment);
                break;
            case TreVoloConstants.SETUPPAGE_SELECT_DEVICE://SetupPageOneFragment
                SetupWirelessPageFragment mWirelessPageFragment = SetupWirelessPageFragment.newInstance();
                switchToPage(TreVoloConstants.SETUPPAGE_WIRELESS_DESCRIPTION, mWirelessPageFragment);
                break;
            case TreVoloConstants.SETUPPAGE_SET_NETWORK://SetupPageTwoFragment
                SetupPageOneFragment mPageOneFragment = SetupPageOneFragment.newInstance();
                switchToPage(TreVoloConstants.SETUPPAGE_SELECT_DEVICE, mPageOneFragment);
                break;
            case TreVoloConstants.SETUPPAGE_CONNECTING://SetupPageThreeFragment
                // pop up dialog to confirm go back
                TreVoloUtility.showAlertDialog(this,
                        getString(R.string.setup_wizard_cancel_dialog_message),
                        getString(R.string.setup_wizard_cancel_dialog_title),
                        getString(android.R.string.ok), getString(android.R.string.cancel),
                        TreVoloUtility
                                .getDialogBtnClickListener(new StopConnectingCallback()),
                        "tag_confirm", false);
                break;
            case TreVoloConstants.SETUPPAGE_SET_NAME://SetupSuccessPageFragment
                // On the naming page back only shows a hint, so leaving goes through Done.
                showSelectDoneToast();
                break;
        }
    }

    private void showSelectDoneToast() {
        Toast.makeText(this, R.string.setup_wizard_select_done_hint, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK re-checks GPS, whatever the request code; a declined resolution leaves
        // the current page showing.
        if (resultCode == RESULT_OK) {
            checkGPS();
        }
    }
    @Override
    public void onWifiStateChanged(String action) {
        // Only the disabled action raises the dialog; other Wi-Fi changes are ignored.
        if (TextUtils.equals(action, JBAConstants.TAG_WIFI_STATE_DISABLED)) {
            TreVoloUtility.showAlertDialog(SetupWizardActivity.this,
                    getString(R.string.no_wifi_message),
                    getString(R.string.dialog_title_alert),
                    getString(android.R.string.ok), getString(R.string.exit),
                    TreVoloUtility
                            .getDialogBtnClickListener(new LaunchWifiSettingsCallback()),
                    "tag_setup_no_wifi", false);
        }
    }

    // for SetupWizardActivity
    class LaunchWifiSettingsCallback implements DialogCallback {
        public void positiveCallback() {
            WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            // Settings open only if Wi-Fi is still off when OK is tapped; otherwise the dialog
            // just closes.
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                startActivity(new Intent(
                        Settings.ACTION_WIFI_SETTINGS));
            }
        }
        public void negativeCallback() {
            // Exit closes this activity together with the activities below it in the task that
            // share its affinity.
            SetupWizardActivity.this.finishAffinity();
        }
    }

    // for SetupWizardActivity
    class StopConnectingCallback implements DialogCallback {
        /**
         * Confirming the cancel leaves the wizard, and cancelling the dialog keeps the connecting
         * page.
         */
        public void positiveCallback() {
            SetupWizardActivity.this.finish();
        }
        public void negativeCallback() {
        }
    }

    /**
     * Connection events are not acted on; the GPS flow continues only through the ResultCallback
     * in requestGPS.
     */
    @Override
    public void onConnected(Bundle connectionHint) {}

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}
}
