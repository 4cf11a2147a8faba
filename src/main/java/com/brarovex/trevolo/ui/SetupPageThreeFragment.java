/*
 * Drives the step that moves a speaker onto the home network and then reports success or failure.
 * onResume joins the speaker's own Wi-Fi on a background task and starts a 45-second failure
 * deadline. The Wi-Fi state callback then finds the speaker at the DHCP gateway and fetches its
 * MAC address. It reads the speaker's name, renames it if needed and sends it the home SSID and
 * password, with each step's result arriving through the JBANetworkTasks callbacks. After
 * configuration the phone rejoins its earlier network, and a SPEAKER_ADDED broadcast carrying the
 * same MAC confirms success. Every path ends in showResult, which posts one navigation event.
 */
package com.brarovex.trevolo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.common.manager.JBARequestHandler;
import com.microchip.ja.android.constants.JBABundleKeys;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBAPreferenceKeys;
import com.microchip.ja.android.manager.JBAUpnpManager;
import com.microchip.ja.android.utility.JBANetworkTasks;
import com.microchip.ja.android.utility.JBAWifiChangeReceiver;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to display the setup step page.
 */
public class SetupPageThreeFragment extends Fragment implements JBAWifiChangeReceiver.OnWifiStateChangedListener, JBANetworkTasks.onPostSuccess {
	private static final String TAG = SetupPageThreeFragment.class.getSimpleName();

	static SetupPageThreeFragment newInstance() {
		return new SetupPageThreeFragment();
	}

	private Bundle mBundle;

	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	private boolean isCable = false;

	public void setNetMode(boolean isCable) {
		this.isCable = isCable;
	}

	/**
	 * Error codes passed to handleSpeakerConfigError, which only logs them.
	 */
	protected static final int WIFI_MANGER_NULL = 400;
	protected static final int SPEAKER_CONFIGURATION_OPERATION_FAILED = 401;
	/**
	 * Operation id for the expiry timer; handleTimerExpire acts on no other id.
	 */
	private static final int SPEAKER_CONFIGURATION = 100;
	/**
	 * Static, so it is shared by every instance; set from enableNetwork when joining the speaker's
	 * network and consumed by performSpeakerConfiguration.
	 */
	private static boolean isWifiConnected = false;

	private Handler mHandler = new Handler();
	private String mSsid;
	private String mOutOfBoxSsid;
	private String mIpAddress = "";
	private String mPrefSSID;
	private String mPrefPassword;

	/**
	 * Fallback window in ms after the post-configuration UPnP refresh; if no matching
	 * SPEAKER_ADDED arrives within 10 s, failure is shown.
	 */
	private long mTotalTime = 10000L;
	private Timer mTimer;
	private String mDeviceUuid;
	private JBANetworkTasks mNetworkTask;
	private NetworkThread mNetworkTaskThread;
	private JBANetworkTasks.ConfigureSpeakerTask mConfigureSpeaker;

	/**
	 * 45 000 ms overall deadline for the configuration sequence.
	 */
	private static final int SPEAKER_CONFIG_MAX_TIME_DURATION = 45 * 1000;
	private Timer mOperationExpTimer;
	private ImageView mProgressView;
	private ImageView mSignalView;

	private WifiManager mWifiManager;
	private JBAWifiChangeReceiver mWifiReceiver;

	/**
	 * Network id of the connection active when the page initialized, re-enabled after the speaker
	 * is configured; -1 when no network was connected.
	 */
	private int mNetworkId = -1;
	private String mMacAddress;
	private String mSpeakerIpAddress;

	private boolean isFromSettings = false;
	/**
	 * Latch for showResult so only one navigation event is posted.
	 */
	private boolean isAlreadyLaunched = false;
	/**
	 * Makes NetworkThread join the speaker's network once per instance, although onResume starts a
	 * new thread on each resume.
	 */
	private boolean isExecuted = false;

	private EventBus bus = EventBus.getDefault();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_setup_page_connecting, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    mSignalView = (ImageView) view.findViewById(R.id.signalIcon);

		// The layout's drawables are cast to AnimationDrawable, so they must be frame animations.
		final AnimationDrawable frameAnimationSignal = (AnimationDrawable) mSignalView.getDrawable();
		frameAnimationSignal.start();

		mProgressView = (ImageView) view.findViewById(R.id.progressIcon);

		final AnimationDrawable frameAnimationProgress = (AnimationDrawable) mProgressView.getDrawable();
		frameAnimationProgress.start();
	    
		initComponents();
	}
	
	/**
	 * Initialize the wifi state and the setup values from the bundle.
	 */
	private void initComponents() {
		// Reads mBundle without a null check, so setBundle must be called before the view is
		// created.
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		mWifiReceiver = new JBAWifiChangeReceiver(this);

		// Captured before joining the speaker's network, so it still identifies the phone's
		// original network.
		mNetworkId = mWifiManager.getConnectionInfo().getNetworkId();

		mSsid = mBundle.getString(JBABundleKeys.SSID_KEY);

		//if pre-fetched ssid not present - fetch from system network manager
		if (TextUtils.isEmpty(mSsid)) {
			mSsid = mWifiManager.getConnectionInfo().getSSID();
		}

		mOutOfBoxSsid = mBundle.getString(JBABundleKeys.SPEKAER_NAME);
		mIpAddress = mBundle.getString(JBABundleKeys.IP_ADDRESS);
		mPrefPassword = mBundle.getString(JBAPreferenceKeys.PASSWORD);
		mPrefSSID = mBundle.getString(JBAPreferenceKeys.SSID);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWifiReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			getActivity().registerReceiver(mWifiReceiver, filter);
		}

		if (mBroadcastReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.microchip.ja.android.speaker.SPEAKER_ADDED");
			filter.addAction("com.microchip.ja.android.speaker.SPEAKER_REMOVED");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
		}

		mNetworkTask = new JBANetworkTasks(this);
		mNetworkTaskThread = new NetworkThread();
		mNetworkTaskThread.execute();

		//start the 45 sec timer
		clearTimer();
		startOperationExpTimer(SPEAKER_CONFIGURATION, SPEAKER_CONFIG_MAX_TIME_DURATION);
	}

	private void clearTimer() {
		if (mOperationExpTimer != null) {
			try {
				mOperationExpTimer.cancel();
				mOperationExpTimer = null;
			} catch (Exception e) {
				LogUtils.e(TAG, e.toString());
			}
		}
	}

	private void startOperationExpTimer(final int operation, long duration) {
		// A daemon Timer; its task runs on the timer's own thread, which is why showResult is
		// synchronized.
		mOperationExpTimer = new Timer(true);
		TimerTask exptask = new TimerTask() {

			@Override
			public void run() {
				if (operation == SPEAKER_CONFIGURATION) {
					handleTimerExpire(operation);
				}
			}
		};
		mOperationExpTimer.schedule(exptask, duration);
	}

	private void handleTimerExpire(int op) {
		// The deadline can fire after the fragment has detached; in that case nothing is shown.
		if (getActivity() != null) {
			switch (op) {
			case SPEAKER_CONFIGURATION:
				showResult(false);
				break;

			default:
				break;
			}
		}
	}

	private void handleSpeakerConfigError(int errorCode) {
		LogUtils.e(TAG, "handleSpeakerConfigError :", errorCode);
	}

	/**
	 * Blocks for up to 2000 ms, so it is called only from the polling worker thread. An empty
	 * address, an unknown host or an I/O error all give false.
	 */
	public boolean isIpAddressReachable(String ipAddressAsString) {
		boolean reachable = false;
		if (!TextUtils.isEmpty(ipAddressAsString)) {
			try {
				InetAddress addr = InetAddress.getByName(ipAddressAsString);
				reachable = addr.isReachable(2000);
			} catch (UnknownHostException e) {
				LogUtils.e(TAG, e.toString());
			} catch (IOException e) {
				LogUtils.e(TAG, e.toString());
			}
		}
		return reachable;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume so the receivers are registered only while the fragment is resumed.
		if (mWifiReceiver != null) {
			getActivity().unregisterReceiver(mWifiReceiver);
		}

		if (mBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * With isFromBox false, the ssid argument is not used: mNetworkId, the network active at
	 * startup, is re-enabled instead.
	 */
	private void connectToNewNetwork(String ssid, boolean isFromBox) {
		LogUtils.e(TAG, "connectToNewNetwork : ", ssid, " , isOutOfBox : ", isFromBox, " , netId : ", mNetworkId);

		if (isFromBox) {
			joinToSpeakerWifiNetwork(ssid);
		} else {
			mWifiManager.enableNetwork(mNetworkId, true);
			mWifiManager.reconnect();
		}
	}

	/**
	 * Disables every saved network, then connects to ssid using either its saved entry or one
	 * built from a scan result. It returns the network id used, or -1 when none could be added.
	 */
	private int joinToSpeakerWifiNetwork(String ssid) {
		LogUtils.e(TAG, "joinToSpeakerWifiNetwork : ", ssid);
		final boolean add;
		int nId = -1;

		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();

		for (WifiConfiguration wifiConfig : networks) {
			mWifiManager.disableNetwork(wifiConfig.networkId);
		}

		WifiConfiguration wifiConfiguration = null;
		List<ScanResult> scannedResult = mWifiManager.getScanResults();
		Iterator<ScanResult> iterator = scannedResult.iterator();

		for (WifiConfiguration config: mWifiManager.getConfiguredNetworks()) {
			// The raw SSID is compared after addQuotationsInCurrentSSIDForJellyBean, because saved
			// entries hold the name in that form; if several match, the last one wins.
			if (TextUtils.equals(config.SSID, TreVoloUtility.addQuotationsInCurrentSSIDForJellyBean(ssid))) {
				wifiConfiguration = config;
			}
		}

		if (wifiConfiguration == null || wifiConfiguration.networkId == -1) {
			while (iterator.hasNext()) {
				ScanResult scanResult = iterator.next();
				// Scan results hold the SSID without quotes, so the raw value is compared here; if
				// several match, the last one wins.
				if (TextUtils.equals(scanResult.SSID, ssid)) {
					wifiConfiguration = getWifiConfiguration(scanResult);
				}
			}

			// To make sure to disable all wifi network and not only
			// currently connected.
			add = disableAllWifiNetWork(ssid);
			// A new entry is added when the SSID was not saved or its saved entry was removed first;
			// if that removal failed, the saved entry was enabled instead and add is false.
			if (wifiConfiguration != null && add) {
				nId = mWifiManager.addNetwork(wifiConfiguration);
				LogUtils.e(TAG, "after addNetwork nId: ", nId);

				// addNetwork returns -1 on failure, in which case nothing is enabled and -1 is
				// returned.
				if (-1 != nId) {
					// enableNetwork with true also disables the other networks; its result sets
					// the flag that later allows performSpeakerConfiguration to run.
					isWifiConnected = mWifiManager.enableNetwork(nId, true);
					boolean isReconneted = mWifiManager.reconnect();
					LogUtils.e(TAG, "1 - Wifi Configuration enable :",
							isWifiConnected,
							",", wifiConfiguration.SSID, ",IsReconnected:",
							isReconneted);
				}
			}
		} else {
			nId = wifiConfiguration.networkId;
			isWifiConnected = mWifiManager.enableNetwork(nId, true);
			boolean isReconneted = mWifiManager.reconnect();
			LogUtils.e(TAG, "0 - Wifi Configuration enable :", isWifiConnected,
					",", wifiConfiguration.SSID, ",IsReconnected:", isReconneted);
		}

		LogUtils.e(TAG, "Wifi Configuration networId:", nId);
		return nId;
	}

	/**
	 * Walks the saved networks, disabling each one until it reaches the entry for ssid. Returns
	 * true when that entry was removed or there is none; if removal fails, the existing entry is
	 * enabled instead and false is returned. Entries after the match are not visited.
	 */
	private boolean disableAllWifiNetWork(String ssid) {
		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
		Iterator<WifiConfiguration> netWorkIterator = networks.iterator();
		boolean result;

		while (netWorkIterator.hasNext()) {
			WifiConfiguration wifiConfig = netWorkIterator.next();

			if (wifiConfig.SSID != null && wifiConfig.SSID.equals(TreVoloUtility.addQuotationsInCurrentSSIDForJellyBean(ssid))) {
				LogUtils.e(TAG, "rm networkId : ", wifiConfig.networkId, " , ssid : ", ssid);
				result = mWifiManager.removeNetwork(wifiConfig.networkId); // remove the network

				LogUtils.e(TAG, "rm result : ", result);
				if (!result && -1 != wifiConfig.networkId) {
					isWifiConnected = mWifiManager.enableNetwork(wifiConfig.networkId, true);
					boolean isReconneted = mWifiManager.reconnect();
					LogUtils.e(TAG, "2 - Wifi Configuration enable :", isWifiConnected,
							",", wifiConfig.SSID, ",IsReconnected:", isReconneted);
				}
				return result;
			}
			mWifiManager.disableNetwork(wifiConfig.networkId); //this is done to make sure all the networks get disabled
		}

		return true;
	}

	/**
	 * Builds an entry with no key set. For example, SSID Spk becomes "\"Spk\"" because
	 * WifiConfiguration expects a quoted name for text SSIDs.
	 */
	private WifiConfiguration getWifiConfiguration(ScanResult scanResult) {
		WifiConfiguration config = new WifiConfiguration();
		config.BSSID = scanResult.BSSID;
		config.SSID = "\"" + scanResult.SSID + "\"";
		config.allowedKeyManagement.set(getWifiSecurity(scanResult));
		config.status = WifiConfiguration.Status.ENABLED;
		return config;
	}

	/**
	 * Checks the capabilities text in order WEP, PSK, EAP. For example, "[WPA2-PSK-CCMP][ESS]"
	 * contains PSK and maps to WPA_PSK, while a WEP network and an open network both map to NONE.
	 */
	private int getWifiSecurity(ScanResult result) {
		if (result.capabilities.contains("WEP")) {
			return WifiConfiguration.KeyMgmt.NONE;
		} else if (result.capabilities.contains("PSK")) {
			return WifiConfiguration.KeyMgmt.WPA_PSK;
		} else if (result.capabilities.contains("EAP")) {
			return WifiConfiguration.KeyMgmt.WPA_EAP;
		}
		return WifiConfiguration.KeyMgmt.NONE;
	}

	@Override
	public void onWifiStateChanged(String state) {
		if (TextUtils.equals(state, JBAConstants.TAG_WIFI_STATE_ENABLED)) {
			// getSSID returns the name in quotes, so they are stripped before the prefix test; for
			// example, "\"ABC_1\"" becomes ABC_1.
			String ssid = mWifiManager.getConnectionInfo().getSSID();
			LogUtils.e(TAG, "onWifiStateChanged connect to ", ssid);
			if (null != ssid) {
				ssid = ssid.replace("\"", "");
				if (ssid.startsWith(JBAConstants.UNCONFIGURED_SPEAKER_WIFI_PREFIX)
						&& !isFromSettings) {
					performSpeakerConfiguration();
				}
			}
		}
	}

	private void performSpeakerConfiguration() {
		LogUtils.e(TAG, "performSpeakerConfiguration");
		// The flag is cleared before the thread starts, so repeated state broadcasts for the same
		// connection do not start a second poll.
		if (isWifiConnected) {
			LogUtils.e(TAG, "performSpeakerConfiguration 0");
			isWifiConnected = false;

			new Thread(new Runnable() {

				@Override
				public void run() {
					LogUtils.e(TAG, "performSpeakerConfiguration 1");
					// The loop runs with i from 1 to 5, so there are at most five attempts. Each
					// can take up to 2 s for the reachability check plus a 1 s sleep.
					int i = 1;
					boolean isCorrectIp;
					do {
						if (mWifiManager == null) {
							handleSpeakerConfigError(WIFI_MANGER_NULL);
							mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
						}
						DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
						LogUtils.e(TAG, "dhcpInfo gateway : ", dhcpInfo.gateway, " , ip : ", dhcpInfo.ipAddress);
						// The speaker is taken to be the DHCP gateway of the network it hosts.
						mSpeakerIpAddress = TreVoloUtility.intToIP(dhcpInfo.gateway);
						isCorrectIp = isIpAddressReachable(mSpeakerIpAddress);
						LogUtils.e(TAG, "performSpeakerConfiguration 2 ip : ", mSpeakerIpAddress, "  isReachable? ", isCorrectIp);

						if (!TextUtils.isEmpty(mSpeakerIpAddress) && isCorrectIp
								&& TreVoloUtility.isNetworkAvailable(getActivity())) {
							// The request is started through mHandler rather than from this worker
							// thread; return ends polling after the first reachable address.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									storeMacAddress(mSpeakerIpAddress);
								}
							});
							return;
						}

						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							LogUtils.e(TAG, e.toString());
						}
					} while (++i <= 5);
					// After five failed attempts the error is only logged; the 45-second deadline
					// is what then shows failure.
					handleSpeakerConfigError(SPEAKER_CONFIGURATION_OPERATION_FAILED);
				}
			}).start();
		}
	}

	@Override
	public void postSuccess(final boolean success) {
		LogUtils.e(TAG, "postSuccess : ", success);
		// A configuration result arrived, so the 45-second deadline no longer applies.
		clearTimer();
		if (isFromSettings) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					//refresh device list
					JBAUpnpManager.getInstance().refreshUpnpSearch();
					//show result
					showResult(success);
				}
			}, 20 * 1000);
		} else {
			if (!isFromSettings) {
				// Rejoins the phone's original network, mNetworkId, whatever the outcome, so the
				// speaker can be found there.
				connectToNewNetwork(mPrefSSID, false);
			}
			if ( success ) {
				// The UPnP refresh waits 20 s, giving the speaker and phone time to join the home
				// network. It then arms the 10 s fallback that mBroadcastReceiver cancels when the
				// speaker is found.
				mHandler.postDelayed(new Runnable() {

					@Override
	                public void run() {
						//refresh device list
						JBAUpnpManager.getInstance().refreshUpnpSearch();
						mTimer = new Timer();
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								showResult(false);
							}
						}, mTotalTime);
	                }
	            }, 20 * 1000);
			} else if (getActivity() != null) {
				// runOnUiThread is used because this callback may arrive off the main thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showResult(success);
					}
				});
			}
		}
	}

	private void storeMacAddress(String ipAddress) {
		LogUtils.e(TAG, "performSpeakerConfiguration - storeMacAddress");
		// The URL is JBAConstants.HTTP, then the IP, then GET_NETWORK_SETTING_URL. The JSON reply
		// must hold macaddress under "Current Network Settings".
		String url = JBAConstants.HTTP + ipAddress + JBAConstants.GET_NETWORK_SETTING_URL;
		JBARequestHandler.getInstance().sendRequest(Request.Method.GET, url, new JBARequestHandler.RequestCompletedCallback() {
			
			@Override
			public void onSuccess(String result) {
				LogUtils.e(TAG, "storeMacAddress success");
				JSONObject obj;
		        try {
		        	obj = new JSONObject(result);
					// The MAC is kept so mBroadcastReceiver can recognise this speaker when it
					// later appears on the home network.
					mMacAddress = obj.getJSONObject("Current Network Settings").getString("macaddress");
					// The speaker-name result comes back through postResult with resultFor 0.
					mNetworkTask.getSpeakerNameTask(mSpeakerIpAddress, "storeMacAddress");
				} catch (JSONException e) {
					showResult(false);
				}
			}
			
			@Override
			public void onFailure(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					LogUtils.e(TAG, "volley mac addd error", error.networkResponse.statusCode);
				}
				showResult(false);
				LogUtils.e(TAG, "storeMacAddress error");
			}
		});
	}

	/**
	 * Only the first call posts a navigation event; later calls from timers, callbacks or the
	 * receiver do nothing. onDestroy also sets the flag so nothing is posted after teardown.
	 * Synchronized because the timers call it on their own threads.
	 */
	private synchronized void showResult(boolean isFinished) {
		if (!isAlreadyLaunched) {
			isAlreadyLaunched = true;
			Bundle bundle = new Bundle();
			// Carries the home SSID, the cable flag, the device UUID and the original bundle. The
			// UUID is set only by mBroadcastReceiver, so on the other paths it is null.
			bundle.putString(JBABundleKeys.SSID_KEY, mPrefSSID);
			bundle.putBoolean(JBABundleKeys.IS_CABLE, isCable);
			bundle.putString(JBABundleKeys.UUID, mDeviceUuid);
			bundle.putBundle(JBABundleKeys.BUNDLE, mBundle);

			MessageEvent event;
			if (isFinished) {
				event = new MessageEvent("busevent_wizard_to_connectsuccesspage");
			} else {
				event = new MessageEvent("busevent_wizard_to_connectfailpage");
			}

			event.setExtraBundleData(bundle);
			bus.post(event);
		}
	}
	
	/**
	 * Registered for both actions in onResume but acts only on SPEAKER_ADDED whose mac_address
	 * matches the MAC read from the speaker.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.microchip.ja.android.speaker.SPEAKER_ADDED")) {
                if (mMacAddress != null && TextUtils.equals(mMacAddress, intent.getStringExtra("mac_address"))) {
                    mDeviceUuid = intent.getStringExtra("device_uuid");
                    // Stops the 10 s fallback so it cannot post failure.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    showResult(true);
                }
            }
        }
    };

	@Override
	public void postResult(boolean success, int resultFor, String result) {
		if (getActivity() == null) {
			return;
		}
		// result type 0 is the speaker name
		if ( success && resultFor == 0 ) {
			// Renames only when a new name was requested and differs from the current one. For
			// example, if the request is Kitchen and the speaker reports Kitchen, the rename is
			// skipped and configuration proceeds.
			String speakerName = mBundle.getString(JBABundleKeys.NEW_SPEKAER_NAME);
			if(!TextUtils.isEmpty(speakerName)) {
				if(!TextUtils.equals(speakerName, result)) {
					if(TreVoloUtility.isNetworkAvailable(getActivity())) {
						setSpeakerName( speakerName, mSpeakerIpAddress);
					} else {
						showResult(false);
					}
				}
				else {
					setupSpeaker();
				}
			}
			else {
				setupSpeaker();
			}
		} else {
			showResult(false);
		}
	}

	private void setSpeakerName(String speakerName, String ipAddressAsString){
		LogUtils.v(TAG, "setSpeakerName speakerName:", speakerName, ", ipAddress:", ipAddressAsString);
		// Its outcome comes back through postSetNameResult, which continues to setupSpeaker or
		// shows failure.
		JBANetworkTasks.SetNewSpeakerNameTask newSpeakerName = mNetworkTask.new SetNewSpeakerNameTask();
		newSpeakerName.execute(speakerName, ipAddressAsString);
	}

	private void setupSpeaker(){
		if(TreVoloUtility.isNetworkAvailable(getActivity())) {
			// The settings path uses the IP from the bundle; otherwise the DHCP gateway address
			// found while polling is used. Either way the home SSID and password are sent, and the
			// outcome arrives in postSuccess.
			if (isFromSettings) {
				mConfigureSpeaker = mNetworkTask.new ConfigureSpeakerTask();
				mConfigureSpeaker.execute(mIpAddress, mPrefSSID, mPrefPassword);
			} else {
				mConfigureSpeaker = mNetworkTask.new ConfigureSpeakerTask();
				mConfigureSpeaker.execute(mSpeakerIpAddress, mPrefSSID, mPrefPassword);
			}
		} else {
			showResult(false);
		}
	}

	@Override
	public void postSetNameResult(boolean result) {
		if(result) setupSpeaker();
		else showResult(false);
	}

	@Override
	public void onDestroy() {
		// Cancels both timers and the pending delayed runnables, so no failure or refresh fires
		// after teardown.
		clearTimer();
		if (mTimer != null) {
			mTimer.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
		if (null != mNetworkTaskThread && !mNetworkTaskThread.isCancelled()) {
			mNetworkTaskThread.cancel(true);
		}
		if (null != mConfigureSpeaker && !mConfigureSpeaker.isCancelled()) {
			mConfigureSpeaker.cancel(true);
		}
		// The flag is static, so it is reset here to keep a later instance from polling on a stale
		// value.
		isWifiConnected = false;
		isAlreadyLaunched = true; // to prevent from showing result

		super.onDestroy();
	}

	/**
	 * Runs the network join off the main thread, because joinToSpeakerWifiNetwork makes many
	 * WifiManager calls in sequence.
	 */
	private class NetworkThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			if (!isExecuted) {
				LogUtils.e(TAG, "execute networkThread");
				isExecuted = true;
				connectToNewNetwork(mOutOfBoxSsid, true);
			}
			return null;
		}
	}
}
