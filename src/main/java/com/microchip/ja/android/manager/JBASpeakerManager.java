/*
 * Keeps the speaker controller in step with UPnP discovery, keyed by device UUID. A new UUID
 * creates a speaker, sends two HTTP GETs whose callbacks later fill in gapless playback and
 * channel fields, sets its type and name, and registers it. A known UUID only has its name
 * refreshed. Removal, volume and zone-status events are handled the same way by UUID, and events
 * for unknown UUIDs are ignored.
 */
package com.microchip.ja.android.manager;

import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.brarovex.trevolo.ui.TreVoloMainActivity;
import com.brarovex.trevolo.utility.LogUtils;
import com.microchip.ja.android.common.manager.JBARequestHandler;
import com.microchip.ja.android.common.manager.JBARequestHandler.RequestCompletedCallback;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.media.MediaDevice;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.utility.JBALog;

import org.json.JSONException;
import org.json.JSONObject;

public class JBASpeakerManager implements JBAUpnpManager.IntrSpeakerListener {

	private static JBASpeakerManager INSTANCE = null;
	public static final String TAG = JBASpeakerManager.class.getSimpleName();
	private JBASpeakerController mSpeakerController;

	/**
	 * The activity argument is unused; the controller singleton is fetched once here and reused
	 * for every event.
	 */
	public JBASpeakerManager(TreVoloMainActivity activity) {
		mSpeakerController = JBASpeakerController.getInstance();
	}

	public static JBASpeakerManager getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new JBASpeakerManager(TreVoloMainActivity.getInstance());
		}
		return INSTANCE;
	}

	@Override
	public void onSpeakerAdded(MediaDevice mediaDevice) {
		LogUtils.d(TAG, "onSpeakerAdded");
		LogUtils.d(TAG, "Name:" + mediaDevice.getName());
		LogUtils.d(TAG, "ipAddress:" + mediaDevice.getIpAddress());
		LogUtils.d(TAG, "UUID:" + mediaDevice.getUuid());
		LogUtils.d("Device", "MacAddress:" + mediaDevice.getMacAddress());
		LogUtils.d("Device", "DeviceType:" + mediaDevice.getDeviceType());
		// Looking up by UUID first means a repeated add event for the same device only renames it
		// and sends no further HTTP requests.
		JBASpeaker speaker = mSpeakerController.getSpeaker(mediaDevice
				.getUuid());
		if (null == speaker) {
			LogUtils.d("JBATcpTunnelManager",
					"new Speaker Object added" + mediaDevice.getMacAddress());
			LogUtils.d("JBATcpTunnelManager",
					"new UUID" + mediaDevice.getMacAddress());
			JBASpeaker newSpeaker = new JBASpeaker(mediaDevice);
			// Both requests are sent before addSpeaker, and their results arrive through callbacks
			// that set fields on this same object, so they may land after it is registered.
			getGaplessPlaybackState(newSpeaker);
			getChannelInfo(newSpeaker);
			newSpeaker.setDeviceType(104);
			newSpeaker.setSpeakerName(mediaDevice.getName());
			mSpeakerController.addSpeaker(newSpeaker);
		} else
			speaker.setSpeakerName(mediaDevice.getName());
	}

	/**
	 * Requests the gapless playback state of a speaker with an HTTP GET.
	 * @param speaker the speaker to query and update
	 */
	private void getGaplessPlaybackState(final JBASpeaker speaker){
		// URL is the HTTP prefix, then the speaker's IP address, then the gapless path constant.
		String gaplessUrl = JBAConstants.HTTP + speaker.getIpAddress() + JBAConstants.GET_GAPLESS_PLAYBACK;
		JBARequestHandler.getInstance().sendRequest(Method.GET, gaplessUrl,
				new RequestCompletedCallback() {
					@Override
					public void onSuccess(String response) {
						try{
							JSONObject rObj = new JSONObject(response);
							String sEnabled = rObj.getString("Enabled");
							// Only the exact string "1" enables gapless playback. Any other value,
							// a missing "Enabled" key (getString throws JSONException), an
							// unparsable body or a request failure all leave it false.
							if(TextUtils.equals(sEnabled,"1")){
								speaker.setGaplessPlaybackState(true);
							}else{
								speaker.setGaplessPlaybackState(false);
							}
						}catch(JSONException jse){
							speaker.setGaplessPlaybackState(false);
						}
						
					}
					@Override
					public void onFailure(VolleyError error) {
						speaker.setGaplessPlaybackState(false);
					}
				});
		 
		
	}
	
	private void getChannelInfo(final JBASpeaker speaker){
		// On a parse error, a missing "Channel" key or a request failure, the channel info is left
		// as it was.
		String channelUrl = JBAConstants.HTTP + speaker.getIpAddress() + JBAConstants.GET_CHANNEL_INFO;
		JBARequestHandler.getInstance().sendRequest(Method.GET, channelUrl,
				new RequestCompletedCallback() {
					@Override
					public void onSuccess(String response) {
						try{
							JSONObject rObj = new JSONObject(response);
							String sChannel = rObj.getString("Channel");
							speaker.setChannelInfo(sChannel);
						}catch(JSONException jse){
							
						}
						
					}
					@Override
					public void onFailure(VolleyError error) {

					}
				});
		 
	}

	@Override
	public void onSpeakerRemoved(MediaDevice mediaDevice) {
		// A fresh speaker is built from the device instead of fetching the stored one; it is used
		// both to stop tunneling and as the object passed to removeSpeaker.
		JBASpeaker newSpeaker = new JBASpeaker(mediaDevice);
		newSpeaker.stopTCPTunneling("onSpeakerRemoved");
		JBALog.d(TAG, "onSpeakerRemoved");
		JBALog.d(TAG, "Name:" + mediaDevice.getName());
		JBALog.d(TAG, "ipAddress:" + mediaDevice.getIpAddress());
		JBALog.d(TAG, "UUID:" + mediaDevice.getUuid());
		JBALog.d(TAG, "MacAddress:" + mediaDevice.getMacAddress());
		mSpeakerController.removeSpeaker(newSpeaker);
	}

	@Override
	public void setSpeakerVolume(String deviceUuid, int volume) {
		// An unknown UUID makes this a no-op.
		final JBASpeaker speaker = mSpeakerController.getSpeaker(deviceUuid);
		if (speaker != null) {
			speaker.setVolume(volume);
		}
	}

	@Override
	public void setSpeakerZoneStatus(String deviceUuid, String macAddress,
			int zoneStatus) {
		// The zone status and the MAC address are updated together, and only when the UUID is
		// known.
		JBASpeaker mSpeaker = mSpeakerController.getSpeaker(deviceUuid);
		if (mSpeaker != null) {
			mSpeaker.setZoneStatus(zoneStatus);
			mSpeaker.setMacAddress(macAddress);
		}
	}

}
