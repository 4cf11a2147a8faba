/*
 * Drives the Wi‑Fi step of a setup wizard: it scans for access points, lists them in a spinner,
 * collects a password when the chosen network needs one, then joins that network through
 * WifiManager. Scan results and connection changes come back through the JBAWifiChangeReceiver
 * callback, which rebuilds the list or confirms the join. Pressing Next builds a
 * WifiConfiguration, starts a 20‑second timeout and asks the system to connect. The step finishes
 * when the device reports a connection to the chosen BSSID with the expected network id, and then
 * posts an EventBus message that carries the network details to the next wizard page.
 */
package com.brarovex.trevolo.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.intr.SetupWizardInterface;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.constants.JBABundleKeys;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBAPreferenceKeys;
import com.microchip.ja.android.models.JBAWifiList;
import com.microchip.ja.android.utility.JBAWifiChangeReceiver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener, wizard completion hook, permission result callback and Wi‑Fi
 * state listener, so every flow below runs through this one instance and shares its fields.
 */
public class SetupPageTwoFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener, SetupWizardInterface, JBAWifiChangeReceiver.OnWifiStateChangedListener {
    private final static String TAG = SetupPageTwoFragment.class
            .getSimpleName();
    /**
     * These codes are local to this class: getSecurity returns one of them, and only the
     * SECURITY_NONE case changes the UI.
     */
    private final static int SECURITY_PSK = 1;
    private final static int SECURITY_WEP = 3;
    private final static int SECURITY_NONE = 4;
    private final static int SECURITY_EAP = 2;
    private boolean mShowPWD = false;
    /**
     * A value of 0 means the hint row is selected; it also gates updateWifiList, which only
     * rebuilds the list while this is 0.
     */
    private int mSpinnerSelectedPos = 0;
    /**
     * Holds -1 until connectToWifiNetwork finds or adds a configuration; onWifiStateChanged
     * accepts a connection only when its network id equals this value.
     */
    private int mNetWorkId = -1;
    /**
     * Both stay at their defaults (-1 and null) unless setPreviousNetwork runs, and
     * startNewActivity forwards them unchanged.
     */
    private int mPreviousNetWorkId = -1;
    private String mPreviousSSID;
    private Button mPreviousButton;
    private Button mNextButton;
    private Spinner mSpeakerListSpinner;
    private List<JBAWifiList> mWifiList;
    private JBAWifiList mSelectedWifiap;
    private WifiListAdapter mWifiAdapter;
    private WifiManager mWifiManager;
    private JBAWifiChangeReceiver mWifiReceiver;
    private LinearLayout mPasswordLayout;
    private EditText mPasswordText;
    private ImageView mShowPWDImage;
    private EventBus bus = EventBus.getDefault();
    /**
     * Makes the pressed background apply once per press, so repeated DOWN or UP events do not swap
     * the drawable again.
     */
    private boolean isPress = false;
    private FrameLayout mSpinnerBg;
    /**
     * The four isSecurityType flags are set by getSecurity and read by setWifiPassword;
     * initialStatus resets only isSecurityTypeNone.
     */
    private boolean isSecurityTypeEAP;

    private boolean isSecurityTypePSK;

    private boolean isSecurityTypeNone;

    private boolean isSecurityTypeWEP;

    /**
     * Guards startNewActivity so repeated connection broadcasts post the next‑page event only once
     * per attempt.
     */
    private boolean isStartNewActivity = false;

    /**
     * Set when a connect attempt starts and cleared when addNetwork fails, so the timeout task
     * does not open a second failure dialog.
     */
    private boolean mTimerFlag = false;

    /**
     * Replaced on every attempt by setTimeoutMethod, cancelled on success or destroy; it stays
     * null before the first Next press.
     */
    private Timer mTimer;

    /**
     * create a SetupPageTwoFragment fragment.
     *
     * @return Return the SpecificFragment.
     */
    static SetupPageTwoFragment newInstance() {
        return new SetupPageTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created and the platform
        // does not call onViewCreated.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_setup_page_wifi_setting,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPreviousButton = (Button) view.findViewById(R.id.wizard_previous_button);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (Button) view.findViewById(R.id.wizard_next_button);
        mNextButton.setOnClickListener(this);

        // initial speaker list
        mSpeakerListSpinner = (Spinner) view
                .findViewById(R.id.setup_wizard_wifi_spinner);
        mSpinnerBg = (FrameLayout) view
                .findViewById(R.id.spinner_layout);

        // The adapter is given this same list instance, so later clear and add calls in
        // updateWifiList change the adapter's data directly.
        mWifiList = new ArrayList<JBAWifiList>();
        mWifiAdapter = new WifiListAdapter(getActivity(), mWifiList);
        mSpeakerListSpinner.setAdapter(mWifiAdapter);
        mSpeakerListSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps the frame's background between the pressed and normal drawables to give
                // visual feedback on the spinner.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !isPress) {
                    isPress = true;
                    mSpinnerBg.setBackground(getActivity().getResources()
                            .getDrawable(R.drawable.spinner_bg_pressed_shape));
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && isPress) {
                    isPress = false;
                    mSpinnerBg.setBackground(getActivity().getResources()
                            .getDrawable(R.drawable.spinner_bg_normal));
                }
                // Each release while Wi‑Fi is available starts a fresh scan. Resetting the
                // position to 0 lets updateWifiList rebuild the list when results arrive, and that
                // callback also dismisses the loading dialog shown here.
                if (event.getAction() == MotionEvent.ACTION_UP && TreVoloUtility.isWifiAvailable(getActivity())) {
                    mSpinnerSelectedPos = 0;
                    TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);
                    mWifiManager.startScan();
                }
                // The event is passed on to the spinner by hand so it still opens its dropdown,
                // because returning true consumes the touch.
                v.onTouchEvent(event);
                return true;
            }
        });
        mSpeakerListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                mSpinnerSelectedPos = pos;

                // Row 0 is the hint row, so there is no network to join and Next is disabled.
                if (mSpinnerSelectedPos == 0) {
                    mPasswordLayout.setVisibility(View.GONE);
                    notifyIncomplete();
                } else {
                    // The adapter shifts positions by one, so spinner row 2 maps to list index 1.
                    mSelectedWifiap = (JBAWifiList) mWifiAdapter.getItem(pos);
                    // Clearing the text fires the text watcher first; setViewBasedOnSecurity runs
                    // after it and sets Next's final state for this network.
                    mPasswordText.setText("");
                    setViewBasedOnSecurity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                notifyIncomplete();
            }
        });
        mPasswordLayout = (LinearLayout) view
                .findViewById(R.id.setup_wizard_passwordlayout);
        mPasswordText = (EditText) view
                .findViewById(R.id.setup_wizard_password);
        mPasswordText.addTextChangedListener(mTextWatcher);
        mShowPWDImage = (ImageView) view
                .findViewById(R.id.setup_wizard_showpwd_icon);
        mShowPWDImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShowPWD = !mShowPWD;
                if (mShowPWD) {
                    mShowPWDImage.setImageResource(R.drawable.btn_password_show);
                    // Changing the transformation method resets the cursor, so the selection start
                    // is saved and restored around the switch.
                    int i = mPasswordText.getSelectionStart();
                    mPasswordText
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                    mPasswordText.setSelection(i);
                } else {
                    mShowPWDImage.setImageResource(R.drawable.btn_password_hide);
                    int i = mPasswordText.getSelectionStart();
                    mPasswordText
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                    mPasswordText.setSelection(i);
                }
            }
        });

        // Register the Wifi Scan results and State listeners
        if (mWifiReceiver == null) {
            mWifiReceiver = new JBAWifiChangeReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on every view creation and unregistered in onDestroy; until then the
        // broadcasts reach onWifiStateChanged.
        getActivity().registerReceiver(mWifiReceiver, filter);

        // Fetched after the receiver is registered and before any scan; the touch listener and
        // every connect method depend on it being set.
        mWifiManager = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);

        // Results arrive later as TAG_WIFI_RESULT_AVAILABLE in onWifiStateChanged, which checks
        // the location permission before reading them.
        if (TreVoloUtility.isWifiAvailable(getActivity())) {
            mWifiManager.startScan();
        }

        // Resets the selection, the password and Next to the disabled state before the user
        // interacts.
        initialStatus();
    }

    @Override
    public void onDestroy() {
        if (mWifiReceiver != null) {
            try {
                // Any exception from unregistering is logged rather than thrown, so destruction
                // always goes on to cancel the timer.
                getActivity().unregisterReceiver(mWifiReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
        // Cancelling here stops a pending timeout from trying to show a dialog after the fragment
        // is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_next_button) {
            // The password is read as typed, untrimmed; for open networks it is not put into the
            // configuration.
            String password = mPasswordText.getText().toString();
            checkSelectedWifiConnected(password);
        } else if (v.getId() == R.id.wizard_previous_button) {
            // Going back only posts an event; the bus subscriber decides which page to show.
            MessageEvent event = new MessageEvent("busevent_wizard_to_connectpage1");
            bus.post(event);
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Trimming means a password made only of spaces counts as empty; open networks enable
            // Next even with no text.
            if (TextUtils.isEmpty(mPasswordText.getText().toString().trim()) && !isSecurityTypeNone) {
                notifyIncomplete();
            } else {
                notifyCompleted();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void notifyCompleted() {
        mNextButton.setEnabled(true);
    }

    @Override
    public void notifyIncomplete() {
        mNextButton.setEnabled(false);
    }

    /**
     * Must run before the step finishes, or startNewActivity forwards -1 and a null name; the
     * bundle must hold these keys.
     */
    public void setPreviousNetwork(Bundle network) {
        mPreviousNetWorkId = network.getInt(JBABundleKeys.PREVIOUS_NETWORK_ID);
        mPreviousSSID = network
                .getString(JBAPreferenceKeys.SSID);
    }

    /**
     * Selecting row 0 also triggers the spinner listener, which disables Next again for the hint
     * row.
     */
    private void initialStatus() {
        isStartNewActivity = false;
        mSpeakerListSpinner.setSelection(0);
        isSecurityTypeNone = false;
        mPasswordLayout.setVisibility(View.GONE);
        mPasswordText.setText("");
        notifyIncomplete();
    }

    /**
     * Row 0 is a fixed hint row, and every other row maps to list index position - 1.
     */
    class WifiListAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context mContext;
        private List<JBAWifiList> mWifiList;

        public WifiListAdapter(Context ctx, List<JBAWifiList> list) {
            mContext = ctx;
            this.mWifiList = list;
        }

        @Override
        public int getCount() {
            // One extra row for the hint, so three scanned networks give four rows.
            return mWifiList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // -1 is the spinner's invalid position; both it and the hint row have no backing item.
            if (position == 0 || position == -1) {
                return null;
            } else {
                return mWifiList.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused here, so every row returns 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            if (null == vi) {
                vi = LayoutInflater.from(mContext).inflate(
                        R.layout.spinner_wifi_select_item, parent, false);
                holder = new ViewHolder();
                holder.wifiName = (TextView) vi.findViewById(R.id.wifi_text);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            // The closed spinner shows the prompt string on row 0, while the dropdown shows a
            // different "none" string for the same row.
            if (position == 0) {
                holder.wifiName.setText(mContext.getResources().getString(
                        R.string.setup_wizard_connectdevice_hintwifi));
            } else {
                holder.wifiName.setText(mWifiList.get(position - 1)
                        .getWifiName());
            }
            return vi;
        }

        /**
         * Replaces the list reference without notifying; the caller must call notifyDataSetChanged
         * afterwards, as updateWifiList does.
         */
        public void setScanResults(List<JBAWifiList> list) {
            this.mWifiList = list;
        }

        class ViewHolder {
            TextView wifiName;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Mirrors getView but inflates the dropdown row layout, so open and closed rows can be
            // styled differently.
            View vi = convertView;
            ViewHolder holder;
            if (null == vi) {
                vi = LayoutInflater.from(mContext).inflate(
                        R.layout.spinner_wifi_list_item, parent, false);
                holder = new ViewHolder();
                holder.wifiName = (TextView) vi.findViewById(R.id.wifi_text);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            if (position == 0) {
                holder.wifiName.setText(mContext.getResources().getString(
                        R.string.setup_wizard_connectdevice_none));
            } else {
                holder.wifiName.setText(mWifiList.get(position - 1)
                        .getWifiName());
            }
            return vi;
        }
    }

    /**
     * Only one timeout runs at a time: the old timer is cancelled and purged before a new one is
     * scheduled.
     */
    private void setTimeoutMethod() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        mTimer = new Timer();
        // Fires once, 20000 ms after Next (20 seconds), unless onWifiStateChanged or onDestroy
        // cancels it first.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread, so UI work is posted to the main thread, and only
                // while an attempt is still marked active.
                if (getActivity() != null && mTimerFlag) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached since the timer thread checked.
                            if (getActivity() == null) {
                                return;
                            }
                            TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                            TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.connect_fail), null, getString(R.string.retry), getString(android.R.string.cancel), TreVoloUtility.getDialogBtnClickListener(new RetryCallback()), "tag_no_network", false);
                        }
                    });
                }
            }
        }, 20000);
    }

    @Override
    public void onWifiStateChanged(String networkStatus) {
        LogUtils.v(TAG, "onWifiStateChanged tag:", networkStatus);

        // A non‑empty BSSID means the device is associated with some network; the checks below
        // confirm it is the one just configured.
        if (TextUtils.equals(networkStatus, JBAConstants.TAG_WIFI_STATE_ENABLED)) {
            if (!TextUtils.isEmpty(mWifiManager.getConnectionInfo().getBSSID()) && mSelectedWifiap != null) {
                LogUtils.e(TAG, mNetWorkId, " vs ", mWifiManager.getConnectionInfo().getNetworkId());
                LogUtils.e(TAG, mSelectedWifiap.getBssid(), " vs ", mWifiManager.getConnectionInfo().getBSSID());
                // Check connected network is same as the configured one
                if (TextUtils.equals(mWifiManager.getConnectionInfo().getBSSID(), mSelectedWifiap.getBssid()) && mNetWorkId != -1 && mNetWorkId == mWifiManager.getConnectionInfo().getNetworkId()) {
                    // Cancel the timer on successful
                    // connection
                    TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    // Later broadcasts for the same connection return here, and the flag keeps the
                    // event from being posted twice.
                    if (!isStartNewActivity) {
                        isStartNewActivity = true;
                        startNewActivity();
                    }
                }
            }
        } else if (TextUtils.equals(networkStatus, JBAConstants.TAG_WIFI_RESULT_AVAILABLE)) {
            // The loading dialog from a manual refresh is closed. Reading scan results needs the
            // location permission on newer releases, so it is checked first.
            TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", true);
            checkPermission();
        }
    }

    /**
     * Open networks hide the password field and enable Next at once; secured ones show it and wait
     * for input through the text watcher.
     */
    private void setViewBasedOnSecurity() {
        if (getSecurity() == SECURITY_NONE) {
            isSecurityTypeNone = true;
            mPasswordLayout.setVisibility(View.GONE);
            notifyCompleted();
        } else {
            isSecurityTypeNone = false;
            mPasswordLayout.setVisibility(View.VISIBLE);
            notifyIncomplete();
        }
    }

    /**
     * Decides by substring from the capabilities string and also sets the matching flag. For
     * example, "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK, "[WEP][ESS]" gives SECURITY_WEP and
     * "[ESS]" gives SECURITY_NONE.
     */
    private int getSecurity() {
        int security = SECURITY_PSK;
        isSecurityTypeWEP = false;
        isSecurityTypePSK = false;
        isSecurityTypeEAP = false;
        ScanResult scanResult = mSelectedWifiap.getScanResult();
        // WEP is tested before PSK, so a string holding both is treated as WEP.
        if (scanResult.capabilities.contains("WEP")) {
            security = SECURITY_WEP;
            isSecurityTypeWEP = true;
        } else if (scanResult.capabilities.contains("PSK")) {
            security = SECURITY_PSK;
            isSecurityTypePSK = true;
        } else if (scanResult.capabilities
                .contains("EAP")) {
            security = SECURITY_EAP;
            isSecurityTypeEAP = true;
        } else {
            security = SECURITY_NONE;
        }
        return security;
    }

    /**
     * Requires a selected network; Next can only act on one after a non‑hint row is chosen.
     */
    private void checkSelectedWifiConnected(String password) {
        ScanResult scanResult = mSelectedWifiap.getScanResult();
        // If the device is already on the chosen BSSID, that saved network is removed so the join
        // below starts from a fresh configuration with the entered password.
        if (TextUtils.equals(scanResult.BSSID, mWifiManager.getConnectionInfo().getBSSID())) {
            mWifiManager.removeNetwork(mWifiManager.getConnectionInfo().getNetworkId());
        }
        TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);
        // Marks the attempt active before the timer starts, so a timeout can report failure.
        mTimerFlag = true;
        setTimeoutMethod();
        connectToWifiNetwork(scanResult, password);
    }

    private void connectToWifiNetwork(ScanResult scanResult, String password) {
        // Reset so a stale id from an earlier attempt cannot match a connection broadcast.
        this.mNetWorkId = -1;
        // When the BSSID is the literal all‑zero string, nothing is configured and the flow goes
        // straight to the next page.
        if (!TextUtils.equals(scanResult.BSSID, "00:00:00:00:00:00")) {
            LogUtils.d(TAG, "connectToWifiNetwork : ", mSelectedWifiap.getWifiName());
            // Disable all configured networks before connecting to the selected one
            List<WifiConfiguration> confNetworks = mWifiManager
                    .getConfiguredNetworks();
            // Every saved network is disabled, so the device has only the chosen network to join.
            Iterator<WifiConfiguration> ci = confNetworks.iterator();
            while (ci.hasNext()) {
                WifiConfiguration config = ci.next();
                mWifiManager.disableNetwork(config.networkId);
            }

            // The BSSID is pinned, so the join targets this access point and not just any with the
            // same name.
            WifiConfiguration appConf = new WifiConfiguration();
            appConf.BSSID = scanResult.BSSID;
            appConf.SSID = TreVoloUtility
                    .addQuotationsInCurrentSSIDForJellyBean(mSelectedWifiap.getWifiName());
            // The key management bit comes from getWifiSecurity, which maps WEP and open networks
            // to NONE.
            appConf.allowedKeyManagement
                    .set(getWifiSecurity(scanResult));
            appConf.status = WifiConfiguration.Status.ENABLED;
            if (!isSecurityTypeNone) {
                setWifiPassword(password, appConf);
            }

            // A saved entry whose quoted SSID matches is reused as is, with the last match
            // winning; appConf is only passed to addNetwork when none matches.
            for (WifiConfiguration conf : mWifiManager.getConfiguredNetworks()) {
                if (TextUtils.equals(conf.SSID, appConf.SSID)) {
                    mNetWorkId = conf.networkId;
                }
            }

            LogUtils.d(TAG, "before addNetWork Id ::", mNetWorkId);
            if (mNetWorkId <= -1) {
                mNetWorkId = mWifiManager.addNetwork(appConf);
            }
            LogUtils.d(TAG, "after addNetWork Id ::", mNetWorkId);
            // addNetwork returns -1 when the configuration is rejected, so the attempt ends with a
            // retry dialog and the timer task is disarmed.
            if (mNetWorkId == -1) {
                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                mTimerFlag = false;
                TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.connect_fail), null, getString(R.string.retry), getString(android.R.string.cancel), TreVoloUtility.getDialogBtnClickListener(new RetryCallback()), "tag_no_network", false);
                return;
            }
            // Enabling with the second argument true disables other networks; the results are only
            // logged, and success is judged later from broadcasts.
            boolean en_result = mWifiManager.enableNetwork(mNetWorkId, true);
            boolean recon_result = mWifiManager.reconnect();
            LogUtils.e(TAG, "" + en_result, " , ", recon_result);
        } else {
            LogUtils.d(TAG, "connectToWifiNetwork 00");
            // Nothing is joined, so the loading dialog and the connect timeout end here.
            TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
            // The timer was created just before this call in checkSelectedWifiConnected, so it is
            // present here.
            mTimer.cancel();
            startNewActivity();
        }
    }

    /**
     * Retry repeats the whole join with the password currently in the field.
     */
    class RetryCallback implements DialogCallback {

        @Override
        public void positiveCallback() {
            String password = mPasswordText.getText().toString();
            checkSelectedWifiConnected(password);

        }

        @Override
        public void negativeCallback() {
            //Do nothing
        }

    }

    /**
     * The mapping is checked in the same order as getSecurity so both agree on the type; EAP maps
     * to WPA_EAP.
     */
    private int getWifiSecurity(ScanResult scanResult) {
        int auth = WifiConfiguration.KeyMgmt.NONE;

        if (scanResult.capabilities.contains("WEP")) {
            auth = WifiConfiguration.KeyMgmt.NONE;
        } else if (scanResult.capabilities.contains("PSK")) {
            auth = WifiConfiguration.KeyMgmt.WPA_PSK;
        } else if (scanResult.capabilities.contains("EAP")) {
            auth = WifiConfiguration.KeyMgmt.WPA_EAP;
        }
        return auth;
    }

    private void setWifiPassword(String password, WifiConfiguration appConf) {
        // PSK and EAP both store a quoted passphrase; for example, secret becomes "secret" with
        // the quotes included.
        if (isSecurityTypePSK || isSecurityTypeEAP) {
            appConf.preSharedKey = "\"" + password + "\"";
        } else if (isSecurityTypeWEP) {
            int len = password.length();
            // Hex key lengths for WEP-40, WEP-104 and WEP-232
            if ((len == 10 || len == 26 || len == 58)
                    && password.matches("[0-9A-Fa-f]*")) {
                appConf.wepKeys[0] = password;
            } else {
                // Input that is not a valid hex key is quoted as an ASCII key; for example, abc123
                // becomes "abc123".
                appConf.wepKeys[0] = '"' + password + '"';
            }
            // Uses key slot 0 and allows both open and shared authentication.
            appConf.wepTxKeyIndex = 0;
            appConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            appConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            appConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        } else if (isSecurityTypeEAP) {
            appConf.preSharedKey = "\"" + password + "\"";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the one used in checkPermission; any denial, or an empty result,
        // shows the explanation dialog.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateWifiList();
        } else {
            TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.need_permission), null, getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        checkPermission();
                    } else {
                        // Declining closes every activity in this task, because the step cannot
                        // list networks without the permission.
                        getActivity().finishAffinity();
                    }
                }
            }, null, false);
        }
    }

    private void checkPermission() {
        // Before Android M runtime permissions do not exist, so the list is rebuilt at once.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            updateWifiList();
        }
    }

    private void updateWifiList() {
        // Skipped while a network is selected, so background scan results do not rebuild the
        // spinner under the user.
        if (mSpinnerSelectedPos == 0) {
            List<ScanResult> wifiScanResults = mWifiManager.getScanResults();
            if (mWifiList != null) {
                mWifiList.clear();
            } else {
                mWifiList = new ArrayList<JBAWifiList>();
            }

            if (wifiScanResults != null) {
                for (ScanResult scanResult : wifiScanResults) {
                    // Hidden‑name networks and those whose SSID starts with the
                    // unconfigured‑speaker prefix are left out.
                    if (!TextUtils.isEmpty(scanResult.SSID) && !scanResult.SSID.startsWith(JBAConstants.UNCONFIGURED_SPEAKER_WIFI_PREFIX)) {
                        // Maps the RSSI onto six buckets, giving a level from 0 to 5.
                        final int val = WifiManager.calculateSignalLevel(
                                scanResult.level, 6);
                        JBAWifiList mWifiListObj = new JBAWifiList();
                        mWifiListObj.setWifiName(scanResult.SSID);
                        mWifiListObj.setWifiSignalLevel(val);
                        mWifiListObj.setBssid(scanResult.BSSID);
                        mWifiListObj.setScanResult(scanResult);
                        // The network the device is currently on goes to the top of the list and
                        // is marked selected.
                        if (TextUtils.equals(mWifiManager.getConnectionInfo().getBSSID(), scanResult.BSSID)) {
                            mWifiListObj.setWifiSelected(true);
                            mWifiList.add(0, mWifiListObj);
                        } else {
                            mWifiListObj.setWifiSelected(false);
                            mWifiList.add(mWifiListObj);
                        }
                    }
                }
            }
            // The list is rebuilt in place, so the adapter already holds it; this call and notify
            // refresh the rows.
            mWifiAdapter.setScanResults(mWifiList);
            mWifiAdapter.notifyDataSetChanged();
            // A spinner showing a network keeps showing the one chosen, at its new row, or the
            // hint row once it is gone, so the row shown is the network that is joined.
            if (mSelectedWifiap != null && mSpeakerListSpinner.getSelectedItemPosition() > 0) {
                // The last match wins; if none matches, shown stays 0, and selecting the hint row
                // disables Next through the item listener.
                int shown = 0;
                for (int i = 0; i < mWifiList.size(); i++) {
                    if (TextUtils.equals(mWifiList.get(i).getBssid(), mSelectedWifiap.getBssid())) {
                        shown = i + 1;
                    }
                }
                mSpeakerListSpinner.setSelection(shown);
            }
        }
    }

    private void startNewActivity() {
        // The password is forwarded untrimmed and as typed, even for open networks.
        String wifiPassword = mPasswordText.getText().toString();
        MessageEvent messageEvent = new MessageEvent("busevent_wizard_to_connectpage3");
        Bundle mBundle = new Bundle();
        mBundle.putString(JBABundleKeys.SSID_KEY,
                mSelectedWifiap.getWifiName());
        mBundle.putString(JBABundleKeys.BSSID,
                mSelectedWifiap.getBssid());
        mBundle.putString(JBAPreferenceKeys.SSID, mSelectedWifiap.getWifiName());
        mBundle.putString(JBAPreferenceKeys.PASSWORD, wifiPassword);
        // The SECURITY_TYPE key holds the open‑network flag, true when no password is used.
        mBundle.putBoolean(JBABundleKeys.SECURITY_TYPE, isSecurityTypeNone);
        mBundle.putString(JBABundleKeys.IP_ADDRESS, "");
        mBundle.putString(JBABundleKeys.SPEKAER_NAME, mPreviousSSID);
        // The previous network id is sent as a string, with "-1" meaning setPreviousNetwork was
        // never called.
        mBundle.putString(JBABundleKeys.PREVIOUS_NETWORK_ID, String.valueOf(mPreviousNetWorkId));
        messageEvent.setExtraBundleData(mBundle);
        bus.post(messageEvent);
    }
}
