/*
 * Displays a speaker's network settings, firmware versions and module versions, filling each field
 * from cached speaker data or by asking the speaker for it. setSpeaker must run before the view is
 * created, because onViewCreated reads the speaker at once. After 1.5 s, setSpeaker fills any
 * version field that is still blank with N/A. Replies arrive as EventBus MessageEvents, which
 * onEvent receives only between onResume and onPause; each event type updates its own group of
 * fields. The Wi-Fi and Bluetooth MAC texts are both derived from the same Wi-Fi MAC string.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.HttpGetUtil;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.models.JBASpeaker;

import de.greenrobot.event.EventBus;

public class SystemInfoFragment extends Fragment implements IntrDataChangeNotifier {
	private static final String TAG = SystemInfoFragment.class.getSimpleName();
	
	private TextView mSpeakerNameText;
	private TextView mConnectionTypeText;
	private TextView mIpAddrText;
	private TextView mNetworkSSIDText;
	private TextView mSignalStrengthText;
	private TextView mSSIDText;
	private LinearLayout mSignalLayout;
	private ImageView mSignal1;
	private ImageView mSignal2;
	private ImageView mSignal3;
	private ImageView mSignal4;
	private TextView mProtocolText;
	private TextView mFwAppText;
	private TextView mFwBlText;
	private TextView mFwDspText;
	private TextView mFwFlashText;
	private TextView mFwEepromText;
	private TextView mModuleAppText;
	private TextView mModuleBlText;
	private TextView mModuleCneText;
	private TextView mMacAddrText;
	private TextView mBTMacAddrText;
	
	private String mCurrentFirmware;
	private String mLatestFirmware;
	
	private JBASpeaker mJbaSpeaker;
	private int mSignalStrength;
	private String mSpeakerName;
	private String mConnectionType;
	private String mIpAddr;
	private WifiInfo mWifiInfo;
	private WifiManager mWifiManager;
	private String mSSID;
	private String mMacAddr;
	private String mBTMacAddr;
	private EventBus bus = EventBus.getDefault();
	/**
	 * Placeholder text shown for unknown versions; a module MAC equal to it is not displayed.
	 */
	private final String NA = "N/A";
	static SystemInfoFragment newInstance() {
		return new SystemInfoFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return container == null ? null : inflater.inflate(R.layout.fragment_system_info, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getActivity().setTitle(R.string.system_info);
		mSpeakerNameText = (TextView)view.findViewById(R.id.speaker_name_text);
		mConnectionTypeText = (TextView)view.findViewById(R.id.connection_type);
		mIpAddrText = (TextView)view.findViewById(R.id.ip_address);
		mNetworkSSIDText = (TextView)view.findViewById(R.id.network_ssid_text);
		mSignalStrengthText = (TextView)view.findViewById(R.id.signal_strength_text);
		mSSIDText = (TextView)view.findViewById(R.id.network_ssid);
		mSignalLayout = (LinearLayout)view.findViewById(R.id.signal_layout);
		mSignal1 = (ImageView)view.findViewById(R.id.signal_1);
		mSignal2 = (ImageView)view.findViewById(R.id.signal_2);
		mSignal3 = (ImageView)view.findViewById(R.id.signal_3);
		mSignal4 = (ImageView)view.findViewById(R.id.signal_4);
		mProtocolText = (TextView)view.findViewById(R.id.protocol_ver);
		mFwAppText = (TextView)view.findViewById(R.id.fw_app_ver);
		mFwBlText = (TextView)view.findViewById(R.id.fw_bl_ver);
		mFwDspText = (TextView)view.findViewById(R.id.fw_dsp_ver);
		mFwFlashText = (TextView)view.findViewById(R.id.fw_flash_ver);
		mFwEepromText = (TextView)view.findViewById(R.id.fw_eeprom_ver);
		mModuleAppText = (TextView)view.findViewById(R.id.module_app_ver);
		mModuleBlText = (TextView)view.findViewById(R.id.module_bl_ver);
		mModuleCneText = (TextView)view.findViewById(R.id.module_cne_ver);
		mMacAddrText = (TextView)view.findViewById(R.id.wifi_mac_addr);
		mBTMacAddrText = (TextView)view.findViewById(R.id.bluetooth_mac_addr);
		
		// Shows the speaker's cached IP; a later network-setting event replaces it when that event
		// carries a non-empty IP.
		mIpAddrText.setText(mJbaSpeaker.getIpAddress());
		updateFWVers();
		
	}
	
	/**
	 * Fills the firmware fields from data the speaker already holds and queues a query for each
	 * group that is missing. delayMs grows by 300 for each query queued, so the queries go out 300
	 * ms apart. With nothing cached, the protocol query runs at 0 ms, the MCU query at 300 ms and
	 * the module query at 600 ms. With only the protocol cached, the other two run at 0 and 300
	 * ms.
	 */
	private void updateFWVers() {
		int delayMs = 0;
		
		if(!TextUtils.isEmpty(mJbaSpeaker.getProtocolVer())) {
			mProtocolText.setText(mJbaSpeaker.getProtocolVer());
		}
		else {
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					mJbaSpeaker.sendGetCommVerCommand();
				
				}
			});
			delayMs+=300;
		}
		
		// The MCU bundle holds the versions under the KEY_ names below; null means they have not
		// been read yet and a query is queued instead.
		Bundle bundle = mJbaSpeaker.getMCUBundle();
		if(bundle!= null) {
			mFwAppText.setText(getString(R.string.app_ver) + bundle.get("KEY_MCU_APP_VER"));
			mFwBlText.setText(getString(R.string.bl_ver) + bundle.get("KEY_MCU_BL_VER"));
			mFwDspText.setText(getString(R.string.dsp_ver) + bundle.get("KEY_DSP_VER"));
			mFwFlashText.setText(getString(R.string.flash_ver) + bundle.get("KEY_FLASH_VER"));
			mFwEepromText.setText(getString(R.string.eeprom_ver) + bundle.get("KEY_EEPROM_VER"));
		}
		else {
			// The runnable needs a final copy of the delay reached so far.
			final int finalDelay = delayMs;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mJbaSpeaker.sendGetMCUFWVerCommand();
				}
			}, finalDelay);
			delayMs+=300;
		}
		
		Bundle bundleModule =  mJbaSpeaker.getModuleBundle();
		if(bundleModule!= null) {
			mModuleAppText.setText(getString(R.string.app_ver) + bundleModule.get("KEY_MODULE_IMAGE_VER"));
			mModuleBlText.setText(getString(R.string.bl_ver) + bundleModule.get("KEY_MODULE_BL_VER"));
			mModuleCneText.setText(getString(R.string.cne_ver) + bundleModule.get("KEY_MODULE_CNE_VER"));
			
			mMacAddr = String.valueOf(bundleModule.get("KEY_MAC_ADDR"));
			// Both checks guard the substring calls, which need at least 17 characters, the length
			// of a colon-separated MAC. For 00:11:22:33:44:5A, the first 15 characters are kept
			// and the last pair, 5A (90), becomes 91, printed as 5B.
			if(!TextUtils.equals(mMacAddr, NA) && mMacAddr.length() > 16) {
				mMacAddrText.setText(mMacAddr);
				// Bluetooth MAC is the Wi-Fi MAC with the last byte incremented
				mBTMacAddr = mMacAddr.substring(0,15) + String.format("%02X", Integer.valueOf(mMacAddr.substring(15, 17),16)+1);
				mBTMacAddrText.setText(mBTMacAddr);
			}
		}
		else {
			//query it
			final int finalDelay = delayMs;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mJbaSpeaker.sendGetModuleFWVerCommand();
				}
			}, finalDelay);
		}
		
	}
	@Override
	public void onResume() {
		// onEvent reads mWifiManager for the SSID; it and the connection info are refreshed here
		// on each resume, right after registering.
		bus.register(this);
		mWifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so no events reach the fragment while it is
		// paused.
		bus.unregister(this);
		super.onPause();
	}
	
	/**
	 * Registers this fragment as the speaker's IntrDataChangeNotifier before the network-setting
	 * request is made.
	 */
	public void setSpeaker(JBASpeaker speaker) {
		mJbaSpeaker = speaker;
		mJbaSpeaker.setNotifier(this);
		HttpGetUtil.getNetworkSetting(mJbaSpeaker);
		
		// After 1.5 s the progress dialog is hidden, and every version field still empty because
		// no reply arrived gets N/A. getString throws IllegalStateException once the fragment is
		// detached, and the catch absorbs it.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				TreVoloUtility.showProgressDialog(false, getActivity(), null, null, false);
				try
				{
					//protocol
					if(TextUtils.isEmpty(mProtocolText.getText()))
						mProtocolText.setText(NA);
					//app
					if(TextUtils.isEmpty(mFwAppText.getText()))
						mFwAppText.setText(getString(R.string.app_ver)+NA);
					//bl
					if(TextUtils.isEmpty(mFwBlText.getText()))
						mFwBlText.setText(getString(R.string.bl_ver)+NA);
					//dsp
					if(TextUtils.isEmpty(mFwDspText.getText()))
						mFwDspText.setText(getString(R.string.dsp_ver)+NA);
					//flash
					if(TextUtils.isEmpty(mFwFlashText.getText()))
						mFwFlashText.setText(getString(R.string.flash_ver)+NA);
					//eeprom
					if(TextUtils.isEmpty(mFwEepromText.getText()))
						mFwEepromText.setText(getString(R.string.eeprom_ver)+NA);
					//app
					if(TextUtils.isEmpty(mModuleAppText.getText()))
						mModuleAppText.setText(getString(R.string.app_ver)+NA);
					//bl
					if(TextUtils.isEmpty(mModuleBlText.getText()))
						mModuleBlText.setText(getString(R.string.bl_ver)+NA);
					//cne
					if(TextUtils.isEmpty(mModuleCneText.getText()))
						mModuleCneText.setText(getString(R.string.cne_ver)+NA);			
				}
				catch(IllegalStateException e) {
					
				}
				
			}
		}, 1500);
	}
	
	@Override
	public void notifyDataSetChanged() {
	}
	
	/**
	 * EventBus calls this on the posting thread for each MessageEvent while the fragment is
	 * registered. The event name picks which fields to update, and unknown names are ignored.
	 */
	public void onEvent(MessageEvent message) {
		if(TextUtils.equals(message.getMessageEvent(), "BUSEVENT_NETWORK_SETTING")) {
			int resourceid = 0;
			Bundle bundle = message.getExtraBundleData();
			// The connection_type flag is true for Wi-Fi, which shows the SSID and signal rows;
			// false means Ethernet, which hides them.
			if(bundle.getBoolean("connection_type")) {
				resourceid = R.string.type_wifi;
				mNetworkSSIDText.setVisibility(View.VISIBLE);
				mSSIDText.setVisibility(View.VISIBLE);
				mSignalStrengthText.setVisibility(View.VISIBLE);
				mSignalLayout.setVisibility(View.VISIBLE);
				// WifiInfo returns the SSID wrapped in double quotes when it is UTF-8 text, so the
				// quotes are stripped; a null SSID shows as empty.
				String ssid = mWifiManager.getConnectionInfo().getSSID();
				if(ssid!= null) {
					if(!TextUtils.isEmpty(ssid))
						ssid = ssid.replace("\"", "");
				}
				else
					ssid = "";
					
				mSSIDText.setText(ssid);
				mSignalStrength = bundle.getInt("signal_strength");
				// Strength is split into quarters: above 75 up to 100 lights four bars, above 50
				// three, above 25 two, and anything else, including values above 100 or below 0,
				// one. For example, 60 lights bars 1 to 3.
				if(mSignalStrength <= 100 && mSignalStrength > 75)
				{
					mSignal1.setImageResource(R.drawable.signal_strength);
					mSignal2.setImageResource(R.drawable.signal_strength);
					mSignal3.setImageResource(R.drawable.signal_strength);
					mSignal4.setImageResource(R.drawable.signal_strength);
				}
				else if(mSignalStrength <= 75 && mSignalStrength > 50)
				{
					mSignal1.setImageResource(R.drawable.signal_strength);
					mSignal2.setImageResource(R.drawable.signal_strength);
					mSignal3.setImageResource(R.drawable.signal_strength);
					mSignal4.setImageResource(R.drawable.signal_strength_disable);
				}
				else if(mSignalStrength <= 50 && mSignalStrength > 25)
				{
					mSignal1.setImageResource(R.drawable.signal_strength);
					mSignal2.setImageResource(R.drawable.signal_strength);
					mSignal3.setImageResource(R.drawable.signal_strength_disable);
					mSignal4.setImageResource(R.drawable.signal_strength_disable);
				}
				else
				{
					mSignal1.setImageResource(R.drawable.signal_strength);
					mSignal2.setImageResource(R.drawable.signal_strength_disable);
					mSignal3.setImageResource(R.drawable.signal_strength_disable);
					mSignal4.setImageResource(R.drawable.signal_strength_disable);
				}
				
			}
			else {
				resourceid = R.string.type_ethernet;
				mNetworkSSIDText.setVisibility(View.GONE);
				mSSIDText.setVisibility(View.GONE);
				mSignalStrengthText.setVisibility(View.GONE);
				mSignalLayout.setVisibility(View.GONE);
			}
			
			// Name and connection type are set for both connection types; IP and MAC keep their
			// earlier text when the bundle has none.
			mSpeakerNameText.setText(mJbaSpeaker.getName());
			mConnectionTypeText.setText(getActivity().getString(resourceid));
			if(!TextUtils.isEmpty(bundle.getString("network_ip")))
				mIpAddrText.setText(bundle.getString("network_ip"));
			if(!TextUtils.isEmpty(bundle.getString("network_mac")))
			{
				mMacAddr = bundle.getString("network_mac");
				// Only a MAC of 17 characters or more gives the Bluetooth MAC; a shorter one shows none.
				if(mMacAddr.length() > 16)
					mBTMacAddr = mMacAddr.substring(0,15) + String.format("%02X", Integer.valueOf(mMacAddr.substring(15, 17),16)+1);
				mMacAddrText.setText(mMacAddr);
				mBTMacAddrText.setText(mBTMacAddr);
			}
		}
		else if(TextUtils.equals(message.getMessageEvent(), "BUSEVENT_COMM_VER")) {
			final String protocol = message.getExtraStringData();
			// onEvent may run off the main thread, so the view updates for the version replies are
			// posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProtocolText.setText(protocol);					
				}
			});
			
		}
		else if(TextUtils.equals(message.getMessageEvent(), "BUSEVENT_FW_VER")) {
			// Uses the same keys as the cached MCU bundle read in updateFWVers.
			final Bundle bundle = message.getExtraBundleData();
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mFwAppText.setText(getString(R.string.app_ver) + bundle.get("KEY_MCU_APP_VER"));
					mFwBlText.setText(getString(R.string.bl_ver) + bundle.get("KEY_MCU_BL_VER"));
					mFwDspText.setText(getString(R.string.dsp_ver) + bundle.get("KEY_DSP_VER"));
					mFwFlashText.setText(getString(R.string.flash_ver) + bundle.get("KEY_FLASH_VER"));
					mFwEepromText.setText(getString(R.string.eeprom_ver) + bundle.get("KEY_EEPROM_VER"));
					
				}
			});
			
		}
		else if(TextUtils.equals(message.getMessageEvent(), "BUSEVENT_MODULE_VER")) {
			final Bundle bundle = message.getExtraBundleData();
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mModuleAppText.setText(getString(R.string.app_ver) + bundle.get("KEY_MODULE_IMAGE_VER"));
					mModuleBlText.setText(getString(R.string.bl_ver) + bundle.get("KEY_MODULE_BL_VER"));
					mModuleCneText.setText(getString(R.string.cne_ver) + bundle.get("KEY_MODULE_CNE_VER"));
					
					// String.valueOf turns a missing MAC into the text null, which fails the
					// length check and leaves both MAC fields unchanged.
					mMacAddr = String.valueOf(bundle.get("KEY_MAC_ADDR"));
					if(!TextUtils.equals(mMacAddr, NA) && mMacAddr.length() > 16) {
						mMacAddrText.setText(mMacAddr);
						mBTMacAddr = mMacAddr.substring(0,15) + String.format("%02X", Integer.valueOf(mMacAddr.substring(15, 17),16)+1);
						mBTMacAddrText.setText(mBTMacAddr);
					}
				}
			});
		}
			
	}

}
