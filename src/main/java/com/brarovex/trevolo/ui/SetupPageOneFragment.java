/*
 * Scans Wi-Fi for networks whose SSID starts with the unconfigured-speaker prefix, lists them in a
 * spinner, and joins the phone to the chosen one as an open network. onViewCreated registers a
 * receiver and starts a delayed scan. Scan-result broadcasts reach onWifiStateChanged, which leads
 * through checkPermission and updateWifiList to checkSelectedAP and then connectWifi. A later
 * network-state broadcast whose BSSID and network id match the target calls notifyCompleted, which
 * posts the network data on the event bus and enables Next. One shared Timer holds either the
 * search timeout or the connect timeout, and each new one replaces the last.
 */
package com.brarovex.trevolo.ui;

import android.Manifest;
import android.content.Context;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.intr.SetupWizardInterface;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.NDSpinner;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.constants.JBABundleKeys;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBAPreferenceKeys;
import com.microchip.ja.android.models.JBAWifiList;
import com.microchip.ja.android.utility.JBAWifiChangeReceiver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment first page : First step of setup wizard. Lists the unconfigured speakers found by
 * the wifi scan and connects the phone to the selected one
 */
public class SetupPageOneFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, SetupWizardInterface, JBAWifiChangeReceiver.OnWifiStateChangedListener {
	private static final String TAG = SetupPageOneFragment.class.getSimpleName();
	/**
	 * Milliseconds before the first scan's progress dialog is dismissed and the description text
	 * is set from the scan outcome.
	 */
	private static final int SEARCH_TIMEOUT = 35000;
	/**
	 * Milliseconds allowed for a connect attempt before the retry dialog appears.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private NDSpinner mSpeakerListSpinner;
	private Button mPreviousButton;
	private Button mNextButton;
	private TextView mMsg1;
	private FrameLayout mSpinnerBg;
	private int mSpinnerSelectedPos = 0;
	/**
	 * Loaded from preferences in initialStatus and overwritten with the target SSID by
	 * connectWifi; updateWifiList uses it to pick and select a list entry.
	 */
	private String preferSsid;
	private List<JBAWifiList> mWifiList;
	private WifiListAdapter mWifiAdapter;
	private JBAWifiChangeReceiver mWifiReceiver;
	private WifiManager mWifiManager;
	/**
	 * -1 means no network id is known; connectWifi resets it at the start of each attempt.
	 */
	private int mNetWorkId = -1;
	private JBAWifiList mSelectedWifiap;
	/**
	 * Non-null while a connect to this BSSID is pending, so checkSelectedAP does not start a
	 * second connect; cleared on success or on the connect timeout.
	 */
	private String mConnectingBssid;
	private Timer mTimer;
	/**
	 * Pairs touch down with touch up so the spinner background is swapped once per press.
	 */
	private boolean isPress = false;
	private EventBus bus = EventBus.getDefault();
	/**
	 * Counts scan-result broadcasts since the view was created; the first one only triggers
	 * another scan.
	 */
	private int mCount = 0;


	public SetupPageOneFragment() {
		// Required empty public constructor
	}

	static SetupPageOneFragment newInstance() {
		return new SetupPageOneFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container no view is inflated, so onViewCreated is not reached.
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.fragment_setup_page_devices, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reset so that after the view is recreated, the first scan result again only triggers a
		// rescan.
		mCount = 0;

		mPreviousButton = (Button) view.findViewById(R.id.wizard_previous_button);
		mPreviousButton.setOnClickListener(this);
		mNextButton = (Button) view.findViewById(R.id.wizard_next_button);
		mNextButton.setOnClickListener(this);
		mMsg1 = (TextView) view.findViewById(R.id.msg1);


		mSpeakerListSpinner = (NDSpinner) view.findViewById(R.id.setup_wizard_device_spinner);
		mSpinnerBg = (FrameLayout) view.findViewById(R.id.spinner_layout);
		mWifiList = new ArrayList<>();
		mWifiAdapter = new WifiListAdapter(getActivity(), mWifiList);
		mSpeakerListSpinner.setAdapter(mWifiAdapter);

		// On the first touch down with an empty list, a progress dialog is shown while scanning.
		// The listener passes the event to the spinner itself and returns true, so the drop-down
		// still opens.
		mSpeakerListSpinner.setOnTouchListener (new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN && !isPress) {

					if (mWifiList.isEmpty()) {
						TreVoloUtility.showProgressDialog(true, getActivity(), null, null, true);
					}
					isPress = true;
					mSpinnerBg.setBackground(getActivity().getResources().getDrawable(R.drawable.spinner_bg_pressed_shape));

				} else if(event.getAction() == MotionEvent.ACTION_UP && isPress) {
					isPress = false;
					mSpinnerBg.setBackground(getActivity().getResources().getDrawable(R.drawable.spinner_bg_normal));
				}

				// Runs for every touch event, not only for touch down, so a single tap can start
				// several scans.
				if (TreVoloUtility.isWifiAvailable(getActivity())){
					mWifiManager.startScan();
				}
				v.onTouchEvent(event);
				return true;
			}
		});

		// With an empty list, position 0 is the placeholder, and getItem returns null for it, so
		// checkSelectedAP disables Next.
		mSpeakerListSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						mSpinnerSelectedPos = pos;
						mSelectedWifiap = (JBAWifiList) mWifiAdapter.getItem(pos);
						checkSelectedAP();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						notifyIncomplete();
					}
				}

				);

		if (mWifiReceiver == null) {
			mWifiReceiver = new JBAWifiChangeReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered here before any scan is started, so results are received. It is unregistered
		// in onDestroy.
		getActivity().registerReceiver(mWifiReceiver, filter);
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (TreVoloUtility.isWifiAvailable(getActivity())) {
			// After 500 ms, starts the search timeout, a scan and a progress dialog tagged
			// "tag_loading", which the timeout and notifyCompleted dismiss by that tag.
			mSpeakerListSpinner.postDelayed(new Runnable() {
				@Override
				public void run() {
					setTimeoutMethod(false, SEARCH_TIMEOUT);
					mWifiManager.startScan();
					TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", true);
				}
			},500);

		}



		// Next stays disabled until notifyCompleted enables it.
		initialStatus();
	}

	@Override
	public void onDestroy() {

		if (mWifiReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the failure is only logged.
			try {
				getActivity().unregisterReceiver(mWifiReceiver);
			} catch (Exception e) {
				LogUtils.e(TAG, e.toString());
			}
		}
		// Cancelled so that no timeout task reaches the UI after the fragment is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.wizard_next_button) {
			// Saves the chosen speaker's SSID as preferred so a later visit preselects it.
			// mSelectedWifiap is set whenever Next is enabled, because notifyCompleted reads it
			// first.
			TreVoloUtility.setPrrferConnectedSpeakerSsid(getActivity(), mSelectedWifiap.getWifiName());
			MessageEvent event = new MessageEvent("busevent_wizard_to_connectpage2");
			bus.post(event);
		} else if (v.getId() == R.id.wizard_previous_button) {
			MessageEvent event = new MessageEvent("busevent_wizard_to_wirelesspage");
			bus.post(event);
		}
	}

	@Override
	public void notifyCompleted() {
		TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
		MessageEvent event = new MessageEvent("busevent_wizard_network_data");
		Bundle mBundle = new Bundle();
		mBundle.putString(JBABundleKeys.PREVIOUS_BBSID, mSelectedWifiap.getBssid());
		mBundle.putString(JBAPreferenceKeys.SSID, mSelectedWifiap.getWifiName());
		mBundle.putInt(JBABundleKeys.PREVIOUS_NETWORK_ID, mNetWorkId);
		event.setExtraBundleData(mBundle);
		bus.post(event);

		mNextButton.setEnabled(true);
	}

	@Override
	public void notifyIncomplete() {
		mNextButton.setEnabled(false);
	}

	private void initialStatus() {
		preferSsid = TreVoloUtility.getPreferConnectedSpeakerSsid(getActivity());
		mSpeakerListSpinner.setSelection(0);
		notifyIncomplete();
	}

	/**
	 * Cancelling the old timer first means only the most recent timeout fires. For a search
	 * timeout, the description text depends on whether any speaker was found. For a connect
	 * timeout, the pending BSSID is cleared so the same speaker can be tried again, and a retry
	 * dialog is shown if Next is still disabled.
	 */
	private void setTimeoutMethod(final boolean isConnectSpeaker, int timeout) {
		if (mTimer != null){
			mTimer.cancel();
			mTimer.purge();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked on the timer thread because the fragment may already be detached when
				// the delay ends.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The fragment may have been detached since the timer thread checked.
							if (getActivity() == null) {
								return;
							}
							TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
							if (!isConnectSpeaker) {
								if (mWifiList.isEmpty()) {
									mMsg1.setText(getActivity().getString(R.string.setup_wizard_connectdevice_desciption1_1));

								} else {
									mMsg1.setText(getActivity().getString(R.string.setup_wizard_connectdevice_desciption1));

								}
							} else {
								mConnectingBssid = null;
							}
							if (!mNextButton.isEnabled() && isConnectSpeaker) {
								String errorMsg = getString(R.string.connect_fail);
								TreVoloUtility.showAlertDialog(getActivity(), errorMsg, null, getString(R.string.retry), getString(android.R.string.cancel), TreVoloUtility.getDialogBtnClickListener(new RetryCallback()), "tag_no_network", false);

							}

						}
					});

				}
			}
		}, timeout);
	}

	@Override
	public void onWifiStateChanged(String tag) {
		LogUtils.v(TAG, "onWifiStateChanged:", tag);
		if (TextUtils.equals(tag, JBAConstants.TAG_WIFI_STATE_ENABLED)) {
			if (!TextUtils.isEmpty(mWifiManager.getConnectionInfo().getBSSID()) && mSelectedWifiap != null) {
				LogUtils.d(TAG, "SSID : ", mSelectedWifiap.getWifiName(), " v ", mWifiManager.getConnectionInfo().getSSID());
				LogUtils.d(TAG, "networkId = ", mNetWorkId, " v connect networkId = ", mWifiManager.getConnectionInfo().getNetworkId());
				if (TextUtils.equals(mWifiManager.getConnectionInfo().getBSSID(), mSelectedWifiap.getBssid()) && mNetWorkId != -1 && mNetWorkId == mWifiManager.getConnectionInfo().getNetworkId()) {
					TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
					mConnectingBssid = null;
					notifyCompleted();
				}
			}
		} else if (TextUtils.equals(tag, JBAConstants.TAG_WIFI_RESULT_AVAILABLE)) {
			// The first result only triggers another scan; from the second result on, the list is
			// built (mCount 1 rescans, mCount 2 or more checks the permission).
			mCount++;
			if(mCount > 1) {
				checkPermission();
			} else {
				mWifiManager.startScan();
			}

		}
	}

	/**
	 * Starts the 15 s connect timeout and remembers the SSID as preferred. It builds an open
	 * configuration (no key management) with the SSID in quotes, which is how saved configurations
	 * store it. A saved network with the same quoted SSID is reused, with the last match winning;
	 * otherwise the network is added.
	 */
	private void connectWifi(final String bssid, final String ssid) {
		mNetWorkId = -1;
		mConnectingBssid = bssid;
		setTimeoutMethod(true, CONNECT_TIMEOUT);
		preferSsid = ssid;
		TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);

		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
		WifiConfiguration wifiConfig;

		// Every saved network is disabled before the speaker network is added; this keeps the phone
		// from rejoining another network while connecting.
		for (WifiConfiguration network : networks) {
			mWifiManager.disableNetwork(network.networkId);
		}
		wifiConfig = new WifiConfiguration();
		wifiConfig.BSSID = bssid;
		wifiConfig.SSID = TreVoloUtility.addQuotationsInCurrentSSIDForJellyBean(ssid);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.status = WifiConfiguration.Status.ENABLED;

		for (WifiConfiguration w : mWifiManager.getConfiguredNetworks()) {
			if(TextUtils.equals(w.SSID,wifiConfig.SSID)) {
				mNetWorkId = w.networkId;
			}
		}

		LogUtils.d(TAG, "before addNetwork : ", mNetWorkId);
		if (mNetWorkId <= -1){
			mNetWorkId = mWifiManager.addNetwork(wifiConfig);
		}
		LogUtils.d(TAG, "after addNetwork : ", mNetWorkId);

		// Passing true disables all other networks, so the phone then tries only the speaker
		// network.
		mWifiManager.enableNetwork(mNetWorkId, true);
		mWifiManager.reconnect();
	}

	private void checkPermission() {
		// Dismisses the untagged progress dialog shown on a spinner touch with an empty list.
		TreVoloUtility.showProgressDialog(false, getActivity(), null, null, true);
		// From API 23, scan results require location permission, so the list is built only once
		// coarse location is granted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
		} else {
			updateWifiList();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 0 matches checkPermission. A denied or empty result sends the wizard back
		// to its first page.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			updateWifiList();
		} else {
			MessageEvent event = new MessageEvent("busevent_wizard_to_firstpage");
			bus.post(event);
		}
	}

	/**
	 * Tells the wizard the step is done when the phone is already on the selected speaker's
	 * network, and otherwise starts connecting to it unless a connect to it is still under way
	 * (later scan results and the spinner's own selection report come here again).
	 */
	private void checkSelectedAP() {

		if (mSelectedWifiap == null) {
			notifyIncomplete();
		} else if (TreVoloUtility.removeQuotationsInCurrentSSIDForJellyBean(mWifiManager.getConnectionInfo().getSSID()).equals(mSelectedWifiap.getWifiName())) {
			notifyCompleted();
		} else if (!TextUtils.equals(mSelectedWifiap.getBssid(), mConnectingBssid)) {
			connectWifi(mSelectedWifiap.getBssid(), mSelectedWifiap.getWifiName());
		}
	}

	/**
	 * Rebuilds the list in place, which is the same object the adapter holds, so clearing and
	 * filling it updates the spinner. Only SSIDs with the speaker prefix are kept. The entry the
	 * phone is already connected to goes first.
	 */
	private void updateWifiList() {

		List<ScanResult> wifiScanResults = mWifiManager.getScanResults();
		if (mWifiList != null) {
			mWifiList.clear();
		} else {
			mWifiList = new ArrayList<>();
		}

		if (wifiScanResults != null) {

			for (ScanResult scanResult : wifiScanResults) {
				LogUtils.e(TAG, scanResult.SSID);
				if (!TextUtils.isEmpty(scanResult.SSID)
						&& scanResult.SSID
						.startsWith(JBAConstants.UNCONFIGURED_SPEAKER_WIFI_PREFIX)) {
					// Maps the RSSI onto six levels, 0 to 5.
					int val = WifiManager.calculateSignalLevel(scanResult.level,
							6);
					JBAWifiList mWifiListObj = new JBAWifiList();
					mWifiListObj.setWifiName(scanResult.SSID);
					mWifiListObj.setWifiSignalLevel(val);
					mWifiListObj.setBssid(scanResult.BSSID);
					mWifiListObj.setScanResult(scanResult);
					if (TextUtils.equals(
							mWifiManager.getConnectionInfo().getBSSID(),
							scanResult.BSSID)) {
						mWifiListObj.setWifiSelected(true);
						mWifiList.add(0, mWifiListObj);
					} else {
						mWifiListObj.setWifiSelected(false);
						mWifiList.add(mWifiListObj);
					}
				}
			}

			// Picks the entry matching the preferred SSID, or the only entry when there is just
			// one. checkSelectedAP runs for each match, and its pending-BSSID guard stops a repeat
			// connect to the same BSSID.
			for (JBAWifiList list: mWifiList) {

				if (list.getWifiName().equals(preferSsid) || mWifiList.size() == 1) {
					mSelectedWifiap = list;

					checkSelectedAP();
				}
			}


		}
		// After mCount has passed 1, the next result rebuilds the list directly.
		if (mWifiList.isEmpty()) {
			mWifiManager.startScan();
		}
		mWifiAdapter.setScanResults(mWifiList);

		// setSelection fires onItemSelected, which calls checkSelectedAP again; the
		// already-connected and pending-BSSID checks keep that from connecting twice.
		if (preferSsid != null) {
			if (!mWifiList.isEmpty()) {
				mMsg1.setText(getActivity().getString(R.string.setup_wizard_connectdevice_desciption1));
			}

			for (int i = 0; i < mWifiList.size(); i++) {
				if (mWifiList.get(i).getWifiName().equals(preferSsid)) {
					mSpeakerListSpinner.setSelection(i);
				}
			}
		}

		mWifiAdapter.notifyDataSetChanged();
	}

	class RetryCallback implements DialogCallback{
		@Override
		public void positiveCallback() {
			// Retries with the same speaker. Cancel leaves Next disabled.
			connectWifi(mSelectedWifiap.getBssid(), mSelectedWifiap.getWifiName());
		}

		@Override
		public void negativeCallback() {

		}

	}

	/**
	 * Shares the fragment's list. An empty list is shown as a single placeholder row (count 1 with
	 * getItem null), so the spinner always has a row; 0 entries report 1 and 3 entries report 3.
	 */
	class WifiListAdapter extends BaseAdapter implements android.widget.SpinnerAdapter {

		private Context mContext;
		private List<JBAWifiList> mWifiList;

		public WifiListAdapter(Context ctx, List<JBAWifiList> list) {
			this.mContext = ctx;
			this.mWifiList = list;

		}

		@Override
		public int getCount() {
			return mWifiList.size() == 0 ? 1 : mWifiList.size();
		}

		@Override
		public Object getItem(int position) {
			return mWifiList.isEmpty() ? null : mWifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart by position alone.
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_wifi_select_item, parent, false);

				holder = new ViewHolder();
				holder.wifiName = (TextView) convertView.findViewById(R.id.wifi_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The collapsed spinner shows a hint text while empty.
			if(position == 0 && mWifiList.isEmpty()) {
				holder.wifiName.setText(mContext.getResources().getString(R.string.setup_wizard_connectdevice_hint));
			}else{
				holder.wifiName.setText(mWifiList.get(position).getWifiName());
			}

			return convertView;
		}


		/**
		 * Replaces the reference; the fragment passes in the same list it already shares.
		 */
		public void setScanResults(List<JBAWifiList> list) {
			mWifiList = list;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			if (convertView == null) {

				convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_wifi_list_item, parent, false);

				holder = new ViewHolder();
				holder.wifiName = (TextView) convertView.findViewById(R.id.wifi_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The drop-down shows a "none found" text instead of the hint while empty.
			if (position == 0 && mWifiList.isEmpty()) {
				holder.wifiName.setText(mContext.getResources().getString((R.string.setup_wizard_connectdevice_none)));
			} else {
				holder.wifiName.setText(mWifiList.get(position).getWifiName());
			}
            return convertView;

		}

		/**
		 * Caches the row's TextView so a recycled row skips findViewById.
		 */
		class ViewHolder {
			TextView wifiName;
		}
	}
}
