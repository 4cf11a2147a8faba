/*
 * Models one networked speaker: it keeps its playback, browse, preset and firmware state and sends
 * control commands to it over two TCP tunnels. Integer command frames go through the main tunnel,
 * and "*...#" text commands go through the preset tunnel. Status replies from the main tunnel go
 * through parseXml, which fills in the current track, the browse lists, the home-screen media
 * sources and the busy, volume and shuffle flags, then tells the registered notifiers. Preset and
 * firmware replies update presetStatusList, fwPlatform and fwVersion and also call the notifiers.
 * A tunnel must be created with startTcpTunneling or startPresetTcpTunneling before any send
 * method runs, and every send method except sendCommandsInBusyMode drops its command while the
 * speaker reports busy.
 */
package com.microchip.ja.android.models;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.ui.SpeakersFragment;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.brarovex.trevolo.utility.Version;
import com.google.android.gms.analytics.Tracker;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.manager.JBATcpTunnelManager;
import com.microchip.ja.android.manager.JBAUpnpManager;
import com.microchip.ja.android.media.MediaDevice;
import com.microchip.ja.android.utility.JBACommonUtility;
import com.microchip.ja.android.utility.JBALog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class JBASpeaker extends MediaDevice {
	public static final String TAG = JBASpeaker.class.getSimpleName();

	/**
	 * Values for parserDataType, which defaults to HOME_SCREEN_DATA; this class only stores and
	 * returns the value and never branches on it.
	 */
	public static final int HOME_SCREEN_DATA = 100;
	public static final int BROWSE_CONTENT = 101;
	public static final int PLAY_CONTENT = 102;

	private static final String LINE = "line";

	/**
	 * A single notifier and a list of notifiers can both be set, and each refresh path calls both,
	 * so a listener registered both ways is called twice.
	 */
	private IntrDataChangeNotifier notifier;
	private CopyOnWriteArrayList<IntrDataChangeNotifier> notifiers = new CopyOnWriteArrayList<IntrDataChangeNotifier>();

	private String screenId;
	private int volume;
	private String browseId;

	private String dataChangedType;
	private int mediaItemId;

	private int browsePage;
	private boolean isShuffle;
	private int position;
	private int maxCount;
	/**
	 * Reset to 0 whenever a browse reply opens a new view; otherwise it is only changed through
	 * setTempCount.
	 */
	private int tempMaxCount;
	private int repeat;
	private int iFavorite;
	/**
	 * The main tunnel, on PORT_NUMBER, carries integer command frames and returns JBASpeakerStatus
	 * replies; the preset tunnel, on PORT_NUMBER_PRESET, carries text commands and returns preset
	 * and firmware replies.
	 */
	private JBATcpTunnelManager tcpTunnel;
	private JBATcpTunnelManager presetTcpTunnel;
	private boolean isPlaying;
	private boolean isPause;
	private boolean WaitForMute;

	private boolean isHomeScreen;

	private boolean isFreeSpeaker;
	private boolean isBusy;
	private boolean isMute;

	private boolean isDeviceReachable;

	private String protocolVer;
	private String fwPlatform;
	private int fwVersion;

	/**
	 * Holds the volume that mute(true) saved so that mute(false) can send it again; it is 0 while
	 * the speaker is not muted.
	 */
	private int muteCachedVolume;
	private int zoneMuteCachedVolume;

	private ArrayList<JBAMediaSource> mediaSources = new ArrayList<JBAMediaSource>();
	private int preset_folder_index;
	/**
	 * Holds the entry that a PRESET_GET or PRESET_PLAY_SET reply replaced, so that
	 * clearPresetStatus(int) can put it back; it is consumed (set to null) on use.
	 */
	private JBAPresetStatus mLastPresetStatus;
	/**
	 * Indexed by the preset channel id minus one, so channel 1 is stored at index 0.
	 */
	private SparseArray<JBAPresetStatus> presetStatusList = new SparseArray<JBAPresetStatus>(JBAPresetStatus.TOTAL_PRESET);

	private boolean isChecked;
	private boolean mIsLocalMediaBrowsing;
	private boolean gaplessState;
	private String channel;
	private String speakerMsg;

	private boolean isMsg;

	private int playStatus;

	/**
	 * Receives every file and folder that parseContent builds; getBrowsedItemList returns this
	 * object's list, not the browsedItem field.
	 */
	private JBACurrentBrowsedItems currentBrowsedItems = new JBACurrentBrowsedItems();

	private ArrayList<JBABrowsedItem> browsedItem = new ArrayList<JBABrowsedItem>();
	private JBATrack currentJbaTrack = new JBATrack();
	private JBASpeakerStatus speakerXml;
	private String xmlData;
	private String speakerName;
	private String title;

	private String viewId;
	private Bundle mMCUBundle;
	private Bundle mModuleBundle;
	private String mOldTrackName;
	/**
	 * Set when a status reply changes the play or pause state and cleared by the first
	 * getIsChangeStatus call that sees it.
	 */
	private boolean mIsChangeStatus;

	private Tracker mTracker;

	private int zoneStatus;
	private int parserDataType = HOME_SCREEN_DATA;

	/**
	 * With no argument the device type is fixed to 104; each constructor fetches the analytics
	 * tracker from the app singleton.
	 */
	public JBASpeaker() {
		super.setDeviceType(104);
		mTracker = JBApp.getInstance().getDefaultTracker();
	}

	public JBASpeaker(int deviceType) {
		super.setDeviceType(deviceType);
		mTracker = JBApp.getInstance().getDefaultTracker();
	}

	/**
	 * Copies only the identity fields (uuid, name, IP, MAC, type) of the given device; the
	 * speaker-specific state starts at its defaults.
	 */
	public JBASpeaker(MediaDevice mDevice) {
		super(mDevice.getUuid(), mDevice.getName(), mDevice.getIpAddress(),
				mDevice.getMacAddress(), mDevice.getDeviceType());
		mTracker = JBApp.getInstance().getDefaultTracker();
	}

	public void setLocalMediaBrowsingState(boolean state) {
		mIsLocalMediaBrowsing = state;
	}

	public boolean isLocalMediaBrowsing() {
		return mIsLocalMediaBrowsing;
	}

	public void setGaplessPlaybackState(boolean state) {
		this.gaplessState = state;
	}

	public void setChannelInfo(String channel) {
		this.channel = channel;
	}

	public String getChannelInfoAvailable() {
		return this.channel;
	}

	public boolean isGaplessPlaybackEnabled() {
		return gaplessState;
	}

	public String getSpeakerMsg() {
		return speakerMsg;
	}

	public void setSpeakerMsg(String s){
		this.speakerMsg=s;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSpeakerName() {
		return speakerName;
	}

	public void setSpeakerName(String speakerName) {
		this.speakerName = speakerName;
	}

	public int getZoneStatus() {
		return zoneStatus;
	}

	public void setZoneStatus(int zoneStatus) {
		this.zoneStatus = zoneStatus;
	}

	public boolean isBusy() {
		return isBusy;
	}

	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int newVolume) {
		this.volume = newVolume;
	}

	public void setZoneMuteCachedVolume(int zoneMuteCachedVolume) {
		this.zoneMuteCachedVolume = zoneMuteCachedVolume;
	}

	public int getZoneMuteCachedVolume() {
		return zoneMuteCachedVolume;
	}

	public String getScreenId() {
		return screenId;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public String getBrowseId() {
		return browseId;
	}

	public void setBrowseId(String browseId) {
		this.browseId = browseId;
	}

	public int getBrowsePage() {
		return browsePage;
	}

	public void setBrowsePage(int browsePage) {
		this.browsePage = browsePage;
	}

	public String getDataChangeType() {
		return dataChangedType;
	}

	public void setDataChangeType(String dataChangedType) {
		this.dataChangedType = dataChangedType;
	}

	public int getMediaItemId() {
		return mediaItemId;
	}

	public void setMediaItemId(int mediaItemId) {
		this.mediaItemId = mediaItemId;
	}

	public IntrDataChangeNotifier getNotifier() {
		return notifier;
	}

	public CopyOnWriteArrayList<IntrDataChangeNotifier> getNotifiers() {
		return notifiers;
	}

	public boolean isShuffle() {
		return isShuffle;
	}

	public int getRepeatMode() {
		return repeat;
	}

	public int getFavoriteStatus() {
		return iFavorite;
	}

	public void setFavoriteStatus(int favorite) {
		this.iFavorite = favorite;
	}

	public JBATrack getCurrentTrack() {
		return currentJbaTrack;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isPause() {
		return isPause;
	}

	public void setCurrentPosition(int position) {
		this.position = position;
	}

	public int getCurrentPosition() {
		return position;
	}

	public void setItemCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getItemCount() {
		return maxCount;
	}

	public void setTempCount(int tempCount) {
		this.tempMaxCount = tempCount;
	}

	public int getTempCount() {
		return tempMaxCount;
	}

	public String getFWPlatform() {
		return fwPlatform;
	}

	public int getFWVersion() {
		return fwVersion;
	}

	public int getPresetFolderIndex() {
		return preset_folder_index;
	}

	public void setPresetFolderIndex(int index) {
		preset_folder_index = index;
	}

	public int createZone(String masterZoneName, String macAddresses) {
		return JBAUpnpManager.getInstance().createZone(getUuid(),
				macAddresses, masterZoneName);
	}

	public void setNotifier(IntrDataChangeNotifier notifier) {
		this.notifier = notifier;
		// The notifier must be non-null, because its class name is read for the log line.
		JBALog.d("Notifier", "Name:" + notifier.getClass().getSimpleName());
	}

	public void addNotifier(IntrDataChangeNotifier notifier) {
		// Recreates the list if it has become null and skips a notifier that is already in it, so
		// repeated registration does not produce repeated callbacks.
		if (notifiers == null) {
			notifiers = new CopyOnWriteArrayList<IntrDataChangeNotifier>();
		}
		if (!notifiers.contains(notifier))
			notifiers.add(notifier);
	}

	public void clearPresetStatus() {
		presetStatusList.clear();
	}

	public SparseArray<JBAPresetStatus> getPresetStatus() {
		return presetStatusList;
	}

	public JBAPresetStatus getPresetStatus(int index) {
		return presetStatusList.get(index);
	}

	/**
	 * Puts back the entry saved by the last PRESET_GET or PRESET_PLAY_SET reply, or a fresh
	 * JBAPresetStatus if none was saved, then notifies. For example, a titled GET reply for
	 * channel 3 saves the old index-2 entry, and clearPresetStatus(2) restores it.
	 */
	public void clearPresetStatus(int index) {
		presetStatusList.put(index, mLastPresetStatus == null ? new JBAPresetStatus() : mLastPresetStatus);
		mLastPresetStatus = null;

		if (notifier != null) {
			notifier.notifyDataSetChanged();
		}
		if (notifiers != null) {
			for (IntrDataChangeNotifier ntf : notifiers)
				ntf.notifyDataSetChanged();
		}
	}

	public String getXmlData() {
		// Appends the closing tag to the buffer that setXmlData opened with "<start>", so the
		// returned text is one enclosed document.
		return xmlData + "</start>";
	}

	/**
	 * The opening tag is set before the first data; each call appends its data after it.
	 */
	public void setXmlData(String xmlData) {
		if (TextUtils.isEmpty(this.xmlData)) {
			this.xmlData = "<start>";
		}
		// Every call appends to the same buffer; no method in this class shortens or resets it.
		this.xmlData += xmlData;
	}

	public void setParseDataType(int newDataType) {
		parserDataType = newDataType;
	}

	public int getParserDataType() {
		return parserDataType;
	}

	public ArrayList<JBABrowsedItem> getBrowsedItemList() {
		// Reads from currentBrowsedItems, which parseContent fills, not from the browsedItem
		// field.
		return currentBrowsedItems.getBrowsedList();
	}

	private void initTcpTunnelThread() {
		// stopTCPTunneling also stops the preset tunnel, so building a fresh main tunnel leaves
		// the preset tunnel stopped until startPresetTcpTunneling is called again.
		stopTCPTunneling("initTcpTunnelThread");
		tcpTunnel = new JBATcpTunnelManager(getIpAddress(),
				JBASpeakerConstants.PORT_NUMBER,
				new JBATcpTunnelManager.IntrTCPresListener() {

					@Override
					public void OnResponseReceived(JBASpeakerStatus xmlData) {
						// Each status reply replaces speakerXml and is parsed at once on the
						// tunnel's callback, which ends in notifier calls; the other three
						// callbacks do nothing on this tunnel.
						speakerXml = xmlData;
						parseXml();
					}

					@Override
					public void OnErrorReceived(int err, String errStr) {
					}

					@Override
					public void OnResponseReceived(String fw_platform, int fw_ver) {
					}

					@Override
					public void OnResponseReceived(JBAPresetStatus result) {
					}
				}, this);
		tcpTunnel.start();
	}

	public void initPresetTcpThread() {
		// Stops only the old preset tunnel, so the main tunnel keeps running while this one is
		// rebuilt.
		stopPresetTCPTunneling("initTcpTunnelThread");
		presetTcpTunnel = new JBATcpTunnelManager(getIpAddress(),
				JBASpeakerConstants.PORT_NUMBER_PRESET,
				new JBATcpTunnelManager.IntrTCPresListener() {

					@Override
					public void OnErrorReceived(int err, String errStr) {
						// FWVER_ERROR carries the retry count in errStr; below 3 the platform
						// firmware is asked for. A non-numeric errStr throws NumberFormatException
						// here.
						if (err == FWVER_ERROR) {
							int retry = Integer.valueOf(errStr);
							if (retry < 3)
								sendGetFWVersionCommand();
						}
					}

					@Override
					public void OnResponseReceived(JBASpeakerStatus result) {

					}

					@Override
					public void OnResponseReceived(JBAPresetStatus result) {
						// A reply with a non-empty title replaces only a slot that already holds
						// an entry; the replaced entry is saved for GET and PLAY_SET replies. For
						// example, channel id 4 maps to slot 3.
						if (presetStatusList.get(result.getChannelId() - 1) != null) {
							if (!TextUtils.isEmpty(result.getTitle())) {
								if (result.getMsgId() == JBAPresetStatus.PRESET_GET || result.getMsgId() == JBAPresetStatus.PRESET_PLAY_SET) {
									mLastPresetStatus = presetStatusList.get(result.getChannelId() - 1);
								}
								presetStatusList.put(result.getChannelId() - 1, result);
							}
						}
						// Message ids above PRESET_PLAY_SET are stored even when the slot is empty
						// or the title is blank.
						if (result.getMsgId() > JBAPresetStatus.PRESET_PLAY_SET) {
							presetStatusList.put(result.getChannelId() - 1, result);
						}
						// GET replies notify listeners only for the channel whose id equals
						// TOTAL_PRESET, so GET replies for lower channels update the list without
						// a refresh; every other message id notifies.
						if (result.getMsgId() != JBAPresetStatus.PRESET_GET || result.getChannelId() == JBAPresetStatus.TOTAL_PRESET) {
							if (notifier != null) {
								notifier.notifyDataSetChanged();
							}
							if (notifiers != null) {
								for (IntrDataChangeNotifier ntf : notifiers)
									ntf.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void OnResponseReceived(String fw_platform, int fw_ver) {
						// The platform and version from an INFO=PLATFORM reply are stored before
						// the listeners refresh, so getFWPlatform and getFWVersion already return
						// the new values inside the callbacks.
						fwPlatform = fw_platform;
						fwVersion = fw_ver;
						if (notifier != null) {
							notifier.notifyDataSetChanged();
						}
						if (notifiers != null) {
							for (IntrDataChangeNotifier ntf : notifiers)
								ntf.notifyDataSetChanged();
						}
					}
				}, this);
		presetTcpTunnel.start();
	}

	public void startTcpTunneling() {
		// An existing tunnel is restarted only when it has stopped; a new one is built only when
		// none exists, and building it also stops the preset tunnel.
		if (tcpTunnel != null) {
			if (!tcpTunnel.isRunning()) {
				tcpTunnel.start();
				JBALog.d(TAG, "tcp start");
			}

		} else {
			initTcpTunnelThread();
		}
	}

	public void startPresetTcpTunneling() {
		if (presetTcpTunnel != null) {
			if (!presetTcpTunnel.isRunning()) {
				presetTcpTunnel.start();
			}
		} else {
			initPresetTcpThread();
		}
	}

	public boolean isHomeScreen() {
		return isHomeScreen;
	}

	public boolean sendSpeakerStatusCommand() {
		int[] commands = { JBASpeakerConstants.CMD_SPEAKER_STATUS };
		// Like all sendCommands callers, this returns true once the frame is handed to the tunnel,
		// not when the speaker acknowledges it, and false only when the speaker is busy.
		return sendCommands(commands);
	}

	public boolean setHomeScreen(boolean isHomeScreen) {
		this.isHomeScreen = isHomeScreen;
		// Only switching to the home screen sends CMD_HOME; passing false just clears the flag and
		// returns false.
		if (isHomeScreen)
			return sendHomeScreenCommand(false);
		return false;
	}

	public boolean sendBackCommand() {
		boolean b = true;
		int[] commands = { JBASpeakerConstants.CMD_BACK };
		// While busy, the back frame is posted anyway and the method still returns true; otherwise
		// it returns the result of sendCommands.
		if (isBusy)
			sendCommandsInBusyMode(commands);
		else
			b = sendCommands(commands);
		return b;
	}

	public boolean sendNextCommand() {
		int[] commands = { JBASpeakerConstants.CMD_NEXT };
		return sendCommands(commands);
	}

	public boolean sendPrevCommand() {
		int[] commands = { JBASpeakerConstants.CMD_PREV };
		return sendCommands(commands);
	}

	/**
	 * The new volume is stored locally before it is sent. For example, at volume 12, mute(true)
	 * caches 12 and sends 0, and mute(false) sends 12 and resets the cache to 0; calling
	 * mute(true) twice caches 0, so the next unmute sends 0.
	 */
	public boolean mute(boolean b) {
		int currentVolume = 0;

		if (b) {
			muteCachedVolume = getVolume();
			currentVolume = 0;
			isMute = true;
		} else {
			currentVolume = muteCachedVolume;
			muteCachedVolume = 0;
			isMute = false;
		}

		setVolume(currentVolume);
		return sendVolumeCommand(currentVolume);
	}

	public boolean sendStopCommand() {
		int[] commands = { JBASpeakerConstants.CMD_STOP };
		return sendCommands(commands);
	}

	public boolean sendHomeScreenCommand(boolean doAfterBusy) {
		int[] commands = { JBASpeakerConstants.CMD_HOME };

		// When the speaker is not busy, the method returns true only if the home frame was posted.
		// When it is busy and doAfterBusy is set, a CMD_BACK frame is forced through the busy
		// path, but the method still returns false.
		if (!isBusy) {
			if (sendCommands(commands)) {
				return true;
			}
		} else { // busy
			if (isBusy && doAfterBusy) {
				int[] re_commands = { JBASpeakerConstants.CMD_BACK };
				LogUtils.w(TAG,  "Warning : use sendCommandsInBusyMode CMD_BACK");
				sendCommandsInBusyMode(re_commands);
			}
		}

		return false;
	}

	public boolean sendRepeatCommand() {
		int[] commands = { JBASpeakerConstants.CMD_REPEAT };
		return sendCommands(commands);
	}

	public boolean sendShuffleCommand() {
		int[] commands = { JBASpeakerConstants.CMD_SHUFFLE };
		return sendCommands(commands);
	}

	public boolean sendFavoriteCommand(Context context) {
		// Status 1 means favorite and is turned into a remove; 0 and the unknown value 2 both lead
		// to an add. The local status flips before the command is posted, so it flips even when
		// sendCommands drops the command because the speaker is busy.
		if (getFavoriteStatus() == 1) {
			int[] commands = { JBASpeakerConstants.CMD_RMV_FAV };
			TreVoloUtility.sendGAData(this, "Radio_Favorite_Remove");
			setFavoriteStatus(0);
			return sendCommands(commands);
		} else {
			int[] commands = { JBASpeakerConstants.CMD_ADD_FAV };
			TreVoloUtility.sendGAData(this, "Radio_Favorite_Add");
			setFavoriteStatus(1);
			return sendCommands(commands);
		}
	}

	public boolean sendSelectCommand(int pos) {
		// Argument-carrying frames have the form opcode, value, CMD_END; sendFolderBrowseCommand
		// builds the same CMD_SELECT frame.
		int[] commands = { JBASpeakerConstants.CMD_SELECT, pos, JBASpeakerConstants.CMD_END };
		return sendCommands(commands);
	}

	public boolean sendUpdateCommand(int maxCountPerPage) {

		int[] commands = { JBASpeakerConstants.CMD_UPDATE, maxCountPerPage, JBASpeakerConstants.CMD_END };
		return sendCommands(commands);
	}

	public boolean sendPlayPauseCommand() {
		int[] commands = { JBASpeakerConstants.CMD_PLAY_PAUSE };
		return sendCommands(commands);
	}

	public boolean sendMediaBrowseCommand(int mediaId) {
		int[] commands = { JBASpeakerConstants.CMD_MEDIA_BROWSE, mediaId, JBASpeakerConstants.CMD_END };
		return sendCommands(commands);
	}

	public boolean sendFolderBrowseCommand(int index) {
		int[] commands = { JBASpeakerConstants.CMD_SELECT, index, JBASpeakerConstants.CMD_END };
		return sendCommands(commands);

	}

	public boolean sendVolumeCommand(int value) {
		int[] commands = { JBASpeakerConstants.CMD_VOLUME, value, JBASpeakerConstants.CMD_END };
		return sendCommands(commands);

	}

	public boolean sendVolumeUpCommand() {
		// The volume is capped at MAX_SPEAKER_VOLUME and floored at 0 by the method below; at a
		// bound, nothing is sent and false is returned. The local volume is not changed here; it
		// updates when a "volume" value arrives in a status reply.
		if (getVolume() < JBASpeakerConstants.MAX_SPEAKER_VOLUME)
			return sendVolumeCommand(getVolume() + 1);
		else
			return false;
	}

	public boolean sendVolumeDownCommand() {
		if (getVolume() > 0)
			return sendVolumeCommand(getVolume() - 1);
		else
			return false;
	}

	public boolean sendGetFWVersionCommand() {
		// Text commands use the form "*GROUP=payload#" and go through the preset tunnel; the reply
		// arrives in that tunnel's platform or error callback.
		String cmd = "*INFO=PLATFORM#";
		return sendCommands(cmd);
	}

	public boolean sendPresetSetCommand(int indexOfChannel, int source_type, int type_id, String folder_title) {
		TreVoloUtility.sendGAData(this, "ChannelSetting", "Channel" + indexOfChannel);
		try {
			char source_id1 = (char) source_type;
			// The length prefix is the UTF-8 byte count cast to a single char, so "Jazz" gives the
			// char with code 4 and a two-byte character counts as 2.
			char nLen = (char) folder_title.getBytes("UTF-8").length;

			String cmd1;
			String cmd2;
			// Speakers at protocol version 0.0.2 or later also get type_id. The channel index is
			// appended as decimal text (2 becomes "2"), while source_type is appended as the raw
			// char with that code, not as digits.
			Version current = new Version(protocolVer);
			if (current.compareTo(new Version("0.0.2")) >= 0) {
				cmd1 = "*MYCH=" + JBAPresetStatus.PRESET_BROWSE_SET + (indexOfChannel) + source_id1 + type_id;
				cmd2 = folder_title + "#";
			} else {
				cmd1 = "*MYCH=" + JBAPresetStatus.PRESET_BROWSE_SET + (indexOfChannel) + source_id1;
				cmd2 = folder_title + "#";
			}
			return sendCommands(cmd1, nLen, cmd2);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean sendPresetSetCommand(int indexOfChannel, int source_type) {
		TreVoloUtility.sendGAData(this, "ChannelSetting", "Channel" + indexOfChannel);
		char source_id = (char) source_type;
		String cmd;
		Version current = new Version(protocolVer);
		// From protocol 0.0.2 on, the play-set command carries the source as a raw char followed
		// by the digit 2; older speakers receive only the message id and the channel.
		if (current.compareTo(new Version("0.0.2")) >= 0)
			cmd = "*MYCH=" + JBAPresetStatus.PRESET_PLAY_SET + (indexOfChannel) + source_id + (2) + "#";
		else
			cmd = "*MYCH=" + JBAPresetStatus.PRESET_PLAY_SET + (indexOfChannel) + "#";
		return sendCommands(cmd);
	}

	public boolean sendPresetPlayCommand(int indexOfChannel) {
		TreVoloUtility.sendGAData(this, "Channel", "Channel" + indexOfChannel);
		String cmd = "*MYCH=" + JBAPresetStatus.PRESET_PLAY + (indexOfChannel) + "#";
		return sendCommands(cmd);
	}

	public boolean sendPresetClearCommand(int indexOfChannel) {
		String cmd = "*MYCH=" + JBAPresetStatus.PRESET_CLEAR + (indexOfChannel) + "#";
		return sendCommands(cmd);
	}

	public boolean sendPresetGetAllCommand() {
		return sendPresetGetCommand(7);
	}

	public boolean sendPresetGetCommand(int indexOfChannel) {
		String cmd = "*MYCH=" + JBAPresetStatus.PRESET_GET + (indexOfChannel) + "#";
		return sendCommands(cmd);
	}

	public boolean sendGetCommVerCommand() {
		String cmd = "*INFO=COMM#";
		return sendCommands(cmd);
	}

	public boolean sendGetMCUFWVerCommand() {
		String cmd = "*INFO=FW_MCU#";
		return sendCommands(cmd);
	}

	public boolean sendGetModuleFWVerCommand() {
		String cmd = "*INFO=FW_MODULE#";
		return sendCommands(cmd);
	}

	public boolean sendSeekCommand(int value) {
		int[] commands = { JBASpeakerConstants.CMD_SEEK, value, JBASpeakerConstants.CMD_END };
		return sendCommands(commands);

	}

	// commands ,expect if busy..
	private boolean sendCommands(int[] commands) {
		// The main tunnel must already exist. While busy, the frame is dropped, not queued, and
		// false is returned.
		boolean status = false;
		if (!isBusy) {
			tcpTunnel.postCommands(getIpAddress(),
					JBASpeakerConstants.PORT_NUMBER, commands);
			status = true;
		}
		return status;
	}

	private boolean sendCommands(String cmd1, char nLen, String cmd2) {
		boolean status = false;
		// Preset-tunnel commands are blocked by the same busy flag, which only main-tunnel status
		// replies set, through the "busy" value.
		if (!isBusy) {
			presetTcpTunnel.postCommands(getIpAddress(),
					JBASpeakerConstants.PORT_NUMBER_PRESET, cmd1, nLen, cmd2);
			status = true;
		}
		return status;
	}

	private boolean sendCommands(String cmd) {
		boolean status = false;
		if (!isBusy) {
			presetTcpTunnel.postCommands(getIpAddress(),
					JBASpeakerConstants.PORT_NUMBER_PRESET, cmd);
			status = true;
		}
		return status;
	}

	/*
	 * Send command irrespective of busy..
	 */
	public void sendCommandsInBusyMode(int[] commands) {
		tcpTunnel.postCommands(getIpAddress(), JBASpeakerConstants.PORT_NUMBER,
				commands);
	}

	public boolean isFreeSpeaker() {
		return isFreeSpeaker;
	}

	public JBASpeakerStatus getSpeakerXml() {
		return speakerXml;
	}

	public void setSpeakerXml(JBASpeakerStatus obj) {
		// Runs the same parse-and-notify path as a reply from the main tunnel, on the caller's
		// thread.
		this.speakerXml = obj;
		parseXml();
	}

	public void setFreeSpeaker(boolean isFreeSpeaker) {
		this.isFreeSpeaker = isFreeSpeaker;
	}

	public ArrayList<JBAMediaSource> getMediaSources() {
		return mediaSources;
	}

	public boolean hasUSBMediaSource() {
		// Linear scan by id; it finds USB only if the last home-screen parse added an entry with
		// USB_ID.
		for (int index = 0; index < mediaSources.size(); index++) {
			if (mediaSources.get(index).getId() == JBASpeakerConstants.USB_ID)
				return true;
		}
		return false;
	}

	public boolean isMediaSourceAvailable() {
		// True when at least one source exists; after a home-screen parse with at least one line
		// entry, the three fixed sources are always present.
		return mediaSources != null && mediaSources.size() >= 1;
	}

	private void parseXml() {

		ArrayList<JBAText> jbaTextTagList = speakerXml.getTexts();
		ArrayList<JBAIcon> jbaIconTagList = speakerXml.getIcons();
		ArrayList<JBAValue> jbaValuesTagList = speakerXml.getValues();
		// Cleared on every reply, so isMsg stays true only until the next non-message reply
		// arrives.
		isMsg = false;
		if (speakerXml != null && speakerXml.getType() == JBASpeakerConstants.TYPE_TAG_MSG) {
			parseMsgContent();
		} else {
			// A reply id other than browse, play or status leaves dataChangedType at its previous
			// value, which then still steers the notifier choice below.
			if (TextUtils.equals(speakerXml.getId(), "browse")) {
				dataChangedType = "browse";
			} else if (TextUtils.equals(speakerXml.getId(), "play")) {
				dataChangedType = "play";
			} else if (TextUtils.equals(speakerXml.getId(), "status")) {
				dataChangedType = "status";
			}
			// Values run first, so the busy flag and list position are current before the texts
			// are read. Play texts run after browse content, so parsePlayTexts has the last word
			// on screenId and isHomeScreen.
			parseValueXml(jbaValuesTagList);
			parseBrowseContent(jbaTextTagList);
			parsePlayContent(jbaTextTagList);
			parseStatusXml(jbaIconTagList);
		}

		if (notifier != null) {
			// Listeners that are SpeakersFragment instances get the lighter status callback for
			// status replies; all other listeners, and all other reply types, trigger a full
			// notifyDataSetChanged.
			if (notifier instanceof SpeakersFragment && TextUtils.equals(dataChangedType, "status")) {
				((SpeakersFragment) notifier).doStatusDataChanged();
			} else {
				notifier.notifyDataSetChanged();
			}
		}

		if (notifiers != null) {
			for (IntrDataChangeNotifier ntf : notifiers) {
				if (ntf instanceof SpeakersFragment && TextUtils.equals(dataChangedType, "status")) {
					((SpeakersFragment) ntf).doStatusDataChanged();
				} else {
					ntf.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sends a one-word step command and leaves the bound checks to the speaker; the result of
	 * sendCommands is discarded.
	 */
	public void sendVolumeCommand(boolean plus) {
		int cmnd[] = new int[1];
		if (plus) {
			cmnd[0] = JBASpeakerConstants.CMD_VOL_UP;
			sendCommands(cmnd);
		} else {
			cmnd[0] = JBASpeakerConstants.CMD_VOL_DOWN;
			sendCommands(cmnd);
		}
	}

	private boolean parseValueXml(ArrayList<JBAValue> jbaValuesTagList) {

		boolean status = false;
		// Only time and volume values make the result true; "busy" and "listpos" update state
		// without changing it.
		for (JBAValue jbaValue : jbaValuesTagList) {

			String id = jbaValue.getId();
			int value = jbaValue.getValue();

			if (!TextUtils.isEmpty(id)) {
				if (id.equals("timep") || id.equals("bgtimep")) {
					currentJbaTrack.setCurrentTime(value);
					status = true;
				} else if (id.equals("timet")) {
					currentJbaTrack.setTotalDuration(value);
					status = true;
				} else if (id.equals("volume")) {
					setVolume(value);
					status = true;
				} else if (id.equals("busy")) {
					// Only the value 1 marks the speaker busy; any other value clears the flag and
					// unblocks the send methods.
					if (1 == value)
						isBusy = true;
					else
						isBusy = false;
				} else if (id.equals("listpos")) {
					// For listpos, the value is the current position and the max value is the item
					// count.
					setCurrentPosition(jbaValue.getValue());
					setItemCount(jbaValue.getMaxValue());
				}
			}
		}

		return status;

	}

	/**
	 * Reads a numeric source id that follows the keyword and one separator character. For example,
	 * "play_5" with "play" gives 5; a bare "play" (4 chars, not more than 5) or "play_x" gives
	 * UNKNOWN_MUSIC_SOURCE.
	 */
	private void extractMusicSource(String icon, String searchStr) {
		String reducedStr = null;
		boolean isMusicSrcStr = (icon.length() > (searchStr.length() + 1));

		if (isMusicSrcStr == false) {
			currentJbaTrack.setSource(JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE);
			return;
		}

		reducedStr = icon.substring(searchStr.length() + 1);
		try {
			int val = Integer.parseInt(reducedStr);
			currentJbaTrack.setSource(val);

		} catch (Exception e) {
			currentJbaTrack.setSource(JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE);
		}
	}

	private boolean parseStatusXml(ArrayList<JBAIcon> jbaIconTagList) {
		boolean status = false;
		for (JBAIcon jbaIcon : jbaIconTagList) {
			String id = jbaIcon.getId();
			String value = jbaIcon.getValue();
			String text = jbaIcon.getText();
			// An icon is skipped only when both id and value are empty.
			if (!(TextUtils.isEmpty(id) && TextUtils.isEmpty(value))) {

				// Each branch marks a change only on a real transition. For example, with
				// isPlaying false, an icon "play" with value "play_2" sets the change flag, sets
				// source 2 and sets isPlaying to true; a second identical reply leaves the flag
				// alone.
				if (id.equals("play") && (value.startsWith("play"))) {
					playStatus = JBASpeakerConstants.PLAY;
					extractMusicSource(value, "play");
					if (isPlaying == false)
						setChangeStatus(true);
					isPlaying = true;
					isPause = false;
					status = true;
				} else if (id.equals("play") && (value.equals("empty"))) {
					playStatus = JBASpeakerConstants.STOP;
					currentJbaTrack.setSource(JBASpeakerConstants.NO_MUSIC_SOURCE);
					if (isPlaying == true)
						setChangeStatus(true);
					isPlaying = false;
					isPause = false;
					status = true;
				} else if (id.equals("play") && (value.startsWith("pause"))) {
					extractMusicSource(value, "pause");
					playStatus = JBASpeakerConstants.PAUSE;
					if (isPause == false)
						setChangeStatus(true);
					isPlaying = false;
					isPause = true;
					status = true;
				} else if (id.equals("shuffle")) {
					status = true;
					if (value.equals("shuffle")) {
						isShuffle = true;
					} else {
						isShuffle = false;
					}
				} else if (id.equals("repeat")) {
					status = true;
					// "repeat" with the text "all" gives REPEAT_ALL, and "repeat" alone gives
					// REPEAT; any value other than "empty" or "repeat" keeps the previous mode.
					if (value.equals("empty")) {
						repeat = JBASpeakerConstants.REPEAT_OFF;
					} else if (value.equals("repeat")) {

						repeat = JBASpeakerConstants.REPEAT;
						if (!TextUtils.isEmpty(text) && text.equals("all")) {
							repeat = JBASpeakerConstants.REPEAT_ALL;
						}
					}
				}else if(id.equals("aart")){
					status=true;
					// The front and background album-art icons write the same track field, so
					// whichever comes later in the list wins.
					String albumart=jbaIcon.getResURL();
					currentJbaTrack.setAlbumArt(albumart);
				}else if(id.equals("bgaart")){
					status=true;
					String albumart=jbaIcon.getResURL();
					currentJbaTrack.setAlbumArt(albumart);
				}
				 else if (id.equals("Favorite")) {
					// Any value other than "no" or "yes", including empty, is stored as 2, which
					// sendFavoriteCommand treats like "no".
					if (TextUtils.equals(value, "no")) {
						setFavoriteStatus(0);
					} else if (TextUtils.equals(value, "yes")) {
						setFavoriteStatus(1);
					} else {
						setFavoriteStatus(2);
					}
				}

			}
		}

		return status;
	}


	public int getPlayStatus() {
		return playStatus;
	}

	public void setPlayStatus(int playStatus) {
		this.playStatus = playStatus;
	}

	/**
	 * Same dispatch as parseXml, but it also runs parseHomeScreenItems first and parses values
	 * last, and it neither updates dataChangedType nor calls any notifier.
	 */
	public void testParsePlayContent(JBASpeakerStatus obj) {
		this.speakerXml = obj;
		ArrayList<JBAText> jbaTextTagList = speakerXml.getTexts();
		ArrayList<JBAIcon> jbaIconTagList = speakerXml.getIcons();
		ArrayList<JBAValue> jbaValuesTagList = speakerXml.getValues();
		isMsg = false;
		if (speakerXml != null && speakerXml.getType() == JBASpeakerConstants.TYPE_TAG_MSG) {
			parseMsgContent();
		} else {
			parseHomeScreenItems(jbaTextTagList);
			parseBrowseContent(jbaTextTagList);
			parsePlayContent(jbaTextTagList);
			parseStatusXml(jbaIconTagList);
			parseValueXml(jbaValuesTagList);
		}
	}

	private void parseMsgContent() {
		ArrayList<JBAText> jbaTextTagList = speakerXml.getTexts();

		for (JBAText jbaText : jbaTextTagList) {
			String id = jbaText.getId();
			String value = jbaText.getValue();
			if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(value)) {
				// A message screen with scrid "91" only refreshes values such as busy and volume.
				// The first "line" text with a value becomes speakerMsg and ends the scan; "File
				// Format Error", in any letter case, also blanks the track name and artist.
				if (id.startsWith("scrid") && TextUtils.equals(value, "91")) {
					parseValueXml(speakerXml.getValues());
				} else if (id.startsWith(LINE)) {
					isMsg = true;
					if (!TextUtils.isEmpty(value)) {
						speakerMsg = value;
						if(speakerMsg.equalsIgnoreCase("File Format Error")){
							currentJbaTrack.setArtistName("");
							currentJbaTrack.setName("");
						}
						return;
					}
				}
				JBALog.d("error", "Text:" + id + ",Value:" + value);
			}
		}
	}

	public boolean isMsg() {
		return isMsg;
	}

	public void setMsg(boolean isError) {
		this.isMsg = isError;
	}

	private boolean parsePlayContent(ArrayList<JBAText> jbaTextTagList) {
		boolean status = false;
		Iterator<JBAText> textIterator = jbaTextTagList.iterator();

		while (textIterator.hasNext()) {
			JBAText jbaText = textIterator.next();
			// Each text with a non-empty id is handed on whatever the reply type, so browse
			// replies can also overwrite the track fields.
			if (!TextUtils.isEmpty(jbaText.getId())) {
				parsePlayTexts(jbaText);
				status = true;
			}

		}
		return status;
	}

	private boolean isPlaying(Iterator<JBAText> textIterator) {
		while (textIterator.hasNext()) {
			JBAText jbaText = textIterator.next();
			if (!TextUtils.isEmpty(jbaText.getValue())
					&& jbaText.getValue().equals("Now Playing")) {
				return true;
			}
		}
		return false;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}


	private void parsePlayTexts(JBAText jbaText) {
		if (!TextUtils.isEmpty(jbaText.getId())) {
			// Any id that starts with "scrid" sets screenId, and only the value "89" marks the
			// home screen.
			if (jbaText.getId().startsWith("scrid")) {
				if (jbaText.getId().startsWith("scrid")
						&& jbaText.getValue().equals("89")) {
					isHomeScreen = true;
				} else {
					isHomeScreen = false;
				}
				screenId = jbaText.getValue();
			} else if (jbaText.getId().equals("cbId")) {
				browseId = jbaText.getValue();
			} else if (jbaText.getId().equals("track")) {
				currentJbaTrack.setName(jbaText.getValue());
			} else if (jbaText.getId().equals("bgtrack")) {
				// Background variants overwrite a field only when they carry a value, while the
				// plain track, artist and album ids overwrite it even with an empty value.
				if (!TextUtils.isEmpty(jbaText.getValue()))
					currentJbaTrack.setName(jbaText.getValue());
			} else if (jbaText.getId().equals("artist")) {
				currentJbaTrack.setArtistName(jbaText.getValue());
			} else if (jbaText.getId().equals("bgartist")) {
				if (!TextUtils.isEmpty(jbaText.getValue()))
					currentJbaTrack.setArtistName(jbaText.getValue());
			} else if (jbaText.getId().equals("album")) {
				currentJbaTrack.setAlbumName(jbaText.getValue());
			} else if (jbaText.getId().equals("bgalbum")) {
				if (!TextUtils.isEmpty(jbaText.getValue()))
					currentJbaTrack.setAlbumName(jbaText.getValue());
			} else if (jbaText.getId().equals("mimtype")) {
				currentJbaTrack.setMimeType(jbaText.getValue());
			} else if (jbaText.getId().equals("bitrate")) {
				currentJbaTrack.setBitrate(jbaText.getValue());
			} else if (jbaText.getId().equals("timet")) {
				String totalDurationValue = jbaText.getValue();
				int totalDuration = JBACommonUtility
						.convertStringToInt(totalDurationValue);

				// A result of -1 from convertStringToInt is stored as 0, so the UI never receives
				// a negative duration or position.
				if (-1 == totalDuration) {
					totalDuration = 0;
				}
				currentJbaTrack.setTotalDuration(totalDuration);
			} else if (jbaText.getId().equals("timep")
					|| jbaText.getId().equals("bgtimep")) {
				String currentTimeValue = jbaText.getValue();
				int currentTime = JBACommonUtility
						.convertStringToInt(currentTimeValue);

				if (-1 == currentTime) {
					currentTime = 0;
				}
				currentJbaTrack.setCurrentTime(currentTime);
			} else if (jbaText.getId().equals("albart")) {
				if (TextUtils.equals(jbaText.getValue(), "yes")) {
					currentJbaTrack.setAlbumArtPresent(true);
				} else {
					currentJbaTrack.setAlbumArtPresent(false);
				}
			} else if (jbaText.getId().equals("bgalbart")) {
				if (TextUtils.equals(jbaText.getValue(), "yes")) {
					currentJbaTrack.setAlbumArtPresent(true);
				} else {
					currentJbaTrack.setAlbumArtPresent(false);
				}
			} else if (jbaText.getId().equals("Favorite")) {
				String status = jbaText.getValue();
				if (TextUtils.equals(status, "no")) {
					setFavoriteStatus(0);
				} else if (TextUtils.equals(status, "yes")) {
					setFavoriteStatus(1);
				} else {
					setFavoriteStatus(2);
				}
			} else if (jbaText.getId().equals("folderpath")) {
				String path = jbaText.getValue();
				currentJbaTrack.setFolderPath(path);
			}
		}
	}

	private boolean parseBrowseContent(ArrayList<JBAText> jbaTextTagList) {
		boolean status = false;

		// Only replies whose id is "browse" are handled; getView() marks the first page of a new
		// view, so the list and temp count are cleared before refilling.
		if (!TextUtils.equals(speakerXml.getId(), "browse"))
			return status;

		if (speakerXml.getView()) {
			clearBrowsedContent();
			setTempCount(0);
		}

		for (int i = 0; i < jbaTextTagList.size(); i++) {

			JBAText jbaText = jbaTextTagList.get(i);
			if (!TextUtils.isEmpty(jbaText.getId())
					&& !TextUtils.isEmpty(jbaText.getValue())) {
				if (jbaText.getId().startsWith("scrid")) {
					screenId = jbaText.getValue();
					// The page is the text after the last dot of the screen id; "12.3" gives page
					// 3, and "12" gives 0. A non-numeric suffix throws NumberFormatException.
					if (screenId.lastIndexOf('.') == -1) {
						browsePage = 0;
					} else {
						browsePage = Integer.valueOf(screenId
								.substring(screenId.lastIndexOf('.') + 1));

					}
				}

				// A follow-up page (getView false) is parsed as list content at its first
				// non-empty text. For a new view, the decision waits for the scrid text: any value
				// other than "89" leads to list content, and "89" leads to the home-screen
				// sources.
				if (!speakerXml.getView()
						|| (jbaText.getId().startsWith("scrid") && !jbaText
								.getValue().equals("89"))) {
					isHomeScreen = false;
					parseContent(jbaTextTagList);
					return true;
				}
				if (jbaText.getId().startsWith("scrid")
						&& jbaText.getValue().equals("89")) {
					isHomeScreen = true;
					status = parseHomeScreenItems(jbaTextTagList);
					return status;
				}
			}
		}

		return status;
	}

	private void parseContent(ArrayList<JBAText> jbaTagList) {
		for (int i = 0; i < jbaTagList.size(); i++) {

			JBAText jbaText = jbaTagList.get(i);
			// Ids starting with "title" set the title. Line items are classified by the first
			// letter of their flags; for example, "d:3" becomes a directory, "c" a live stream,
			// and "ce" or anything starting with "e" is skipped.
			if (jbaText.getId().startsWith("title")) {
				title = jbaText.getValue();
			} else {
				if (jbaText.getId().contains(LINE)) {
					String flags = jbaText.getFlags();
					if (TextUtils.isEmpty(flags)) {
						addFile(jbaText, JBASpeakerConstants.TYPE_UNKNOWN);
					} else if (flags.startsWith("d")) {
						addDirectory(jbaText);
					} else if (flags.startsWith("p")) {
						addFile(jbaText, JBASpeakerConstants.TYPE_PLAYABLE);
					} else if (flags.startsWith("b")) {
						addFile(jbaText, JBASpeakerConstants.TYPE_PICTURE);
					} else if (flags.startsWith("c")) {
						if (!flags.contains("e")) {
							addFile(jbaText, JBASpeakerConstants.TYPE_LIVE_STREAM);
						}
					} else if (flags.startsWith("l")) {
						addFile(jbaText, JBASpeakerConstants.TYPE_PLAYLIST);
					} else if (flags.startsWith("e")) {
						continue;
					} else if (flags.startsWith("s")) {
						addFile(jbaText, JBASpeakerConstants.TYPE_SELECTED);
					} else if (flags.startsWith("a")) {
						addFile(jbaText, JBASpeakerConstants.TYPE_ALBUM);
					} else {
						addFile(jbaText, JBASpeakerConstants.TYPE_UNKNOWN);
					}
				}
			}
		}

		browsedItem.clear();
		JBALog.d("test1", "Size:" + currentBrowsedItems.getBrowsedList().size());
	}

	public JBACurrentBrowsedItems getCurrentBrowsedItem() {
		return currentBrowsedItems;
	}

	private void addFile(JBAText jbaText, int type) {
		String fileName = jbaText.getValue();
		// Entries with an empty value are not added; the id comes from the digits after "line".
		if (!TextUtils.isEmpty(fileName)) {
			JBADeviceFile file = new JBADeviceFile(type);
			file.setName(fileName);
			file.setId(getLineId(jbaText));
			file.setType(type);
			file.setIconUrl(jbaText.getIconUrl());
			currentBrowsedItems.addFile(file);
		}
	}

	private int getLineId(JBAText jbaText) {
		// Drops the first four characters (the length of "line") and parses the rest. For example,
		// "line12" gives 12, and "line" alone gives "" and therefore -1.
		int lineId = -1;
		String jbaTextId = jbaText.getId();
		if (TextUtils.isEmpty(jbaTextId)) {
			lineId = -1;
		} else {
			jbaTextId = jbaTextId.substring(LINE.length());
			lineId = getIntFromString(jbaTextId);
		}

		return lineId;
	}

	private void addDirectory(JBAText jbaText) {
		String folderName = jbaText.getValue();
		if (!TextUtils.isEmpty(folderName)) {

			JBADeviceFolder folder = new JBADeviceFolder(JBASpeakerConstants.TYPE_DIRECTORY);
			folder.setFolderName(folderName);
			folder.setId(getLineId(jbaText));
			folder.setIconUrl(jbaText.getIconUrl());

			// A folder whose name matches the UPnP server name is relabelled with the
			// local-storage string before it is added.
			if (folderName.equals(JBAUpnpManager.getInstance().getServerName())) {
				folder.setFolderName(JBApp.getInstance().getString(
						R.string.local_music_storage));
				currentBrowsedItems.addFolder(folder);
			}
			currentBrowsedItems.addFolder(folder);
		}

	}

	public void clearBrowsedContent() {
		currentBrowsedItems.clear();
	}

	private int getIntFromString(String str) {
		// Returns -1 for any string that Integer.parseInt rejects, including the empty string; the
		// exception is only logged.
		int key = -1;
		try {
			key = Integer.parseInt(str);
		} catch (Exception e) {
			JBALog.d(TAG, e.toString());
		}
		return key;
	}

	private boolean parseHomeScreenItems(ArrayList<JBAText> jbaTextTagList) {

		Iterator<JBAText> textIterator = jbaTextTagList.iterator();
		boolean status = false;
		while (textIterator.hasNext()) {
			JBAText jbaText = textIterator.next();

			if (!TextUtils.isEmpty(jbaText.getId())
					&& !TextUtils.isEmpty(jbaText.getValue())) {

				if (jbaText.getId().startsWith("title")) {
					JBALog.d("XML", "Title:" + jbaText.getValue());
					title = jbaText.getValue();
				}

				// Unlike the other parsers, this one needs the id to equal "scrid" exactly. On
				// "89", it rebuilds mediaSources from the texts that follow in the same iterator,
				// so only texts after the scrid text become sources.
				if (jbaText.getId().equals("scrid")
						&& jbaText.getValue().equals("89")) {
					status = true;
					isHomeScreen = true;
					setLocalMediaBrowsingState(false);
					screenId = "89";
					mediaSources.clear();
					parseMediaSources(textIterator);
					break;
				}
			}
		}

		return status;
	}

	private void parseMediaSources(Iterator<JBAText> textIterator) {
		while (textIterator.hasNext()) {
			JBAText jbaText = textIterator.next();
			// Only texts whose id contains "line" become sources; the iterator is shared, so this
			// consumes the rest of the list.
			if (jbaText.getId().contains(LINE)) {
				parseMediaSources(jbaText);
			}
		}
	}

	private void parseMediaSources(JBAText jbaText) {
		String mediaSourceName = jbaText.getValue();
		String flag = jbaText.getFlags();

		int id = -1;
		if (!TextUtils.isEmpty(flag)) {
			// The id is the text after the first colon of a flag that contains "d"; "d:4" gives 4.
			// A flag without a colon is parsed whole, so "d" gives -1.
			if (flag.contains("d")) {
				String str = flag.substring(flag.indexOf(":") + 1);
				id = getIntFromString(str);
			}
		}

		JBAMediaSource mediaSource = new JBAMediaSource();
		mediaSource.setId(id);
		mediaSource.setName(mediaSourceName);

		// A named source is added only when its id parsed and contains(), using JBAMediaSource
		// equality, finds no equal entry.
		if (!TextUtils.isEmpty(mediaSourceName)) {
			if (!mediaSources.contains(mediaSource)) {
				if (id != -1)
					mediaSources.add(mediaSource);
			}
		}

		// The three fixed entries below are checked for each line text but added only when absent;
		// a home screen with no line texts leaves the list empty after the clear in
		// parseHomeScreenItems.
		JBAMediaSource spotifyMediaSource = new JBAMediaSource();
		spotifyMediaSource.setId(JBASpeakerConstants.SPOTIFY_ID);
		spotifyMediaSource.setName(JBApp.getInstance().getString(
				R.string.spotify));
		if (!mediaSources.contains(spotifyMediaSource)) {
			mediaSources.add(spotifyMediaSource);
		}

		JBAMediaSource qobuzMediaSource = new JBAMediaSource();
		qobuzMediaSource.setId(JBASpeakerConstants.QOBUZ_ID);
		qobuzMediaSource.setName(JBApp.getInstance().getString(R.string.qobuz));
		if (!mediaSources.contains(qobuzMediaSource)) {
			mediaSources.add(qobuzMediaSource);
		}

		JBAMediaSource localMusicStorage = new JBAMediaSource();
		localMusicStorage.setId(JBASpeakerConstants.LOCAL_MUSIC_STORAGE_ID);
		localMusicStorage.setName(JBApp.getInstance().getString(
				R.string.local_music_storage));
		if (!mediaSources.contains(localMusicStorage)) {
			mediaSources.add(localMusicStorage);
		}
	}

	public void stopTCPTunneling(String from) {
		// Stops the main tunnel and then always the preset tunnel; the caller's label is passed on
		// with a prefix to name who asked for the stop.
		if (tcpTunnel != null) {
			tcpTunnel.stop("stopTCPTunneling-" + from);
		}
		stopPresetTCPTunneling(from);
	}

	public void stopPresetTCPTunneling(String from) {
		if (presetTcpTunnel != null) {
			presetTcpTunnel.stop("stopPresetTCPTunneling-" + from);
		}
	}

	public boolean removeSpeakerFromZone(String masterSpeakerUuid) {
		return JBAUpnpManager.getInstance().removeSpeakerFromZone(
				masterSpeakerUuid, getMacAddress());
	}

	public boolean isSpeakerTcpRunning() {
		boolean status = false;
		if (tcpTunnel != null)
			status = tcpTunnel.isRunning();
		return status;
	}

	public boolean isPresetTcpRunning() {
		boolean status = false;
		if (presetTcpTunnel != null)
			status = presetTcpTunnel.isRunning();
		return status;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs only when the garbage collector finalizes this object, at a time Java does not
		// guarantee, so callers that need the sockets closed should call stopTCPTunneling
		// themselves.
		stopTCPTunneling("Object Finalize");

		muteCachedVolume = 0;
		zoneMuteCachedVolume = 0;

		super.finalize();
	}

	public boolean isDeviceReachabe() {
		// Reachability is asked from the main tunnel and is false when no tunnel has been created.
		boolean b = false;
		if (tcpTunnel != null)
			b = tcpTunnel.isDeviceReachable();
		return b;
	}

	public void setDeviceReachabe(boolean isDeviceReachabe) {
		this.isDeviceReachable = isDeviceReachabe;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getProtocolVer() {
		return protocolVer;
	}

	public void setProtocolVer(String protocolVer) {
		this.protocolVer = protocolVer;
	}

	public void setMCUBundle(Bundle bn) {
		this.mMCUBundle = bn;
	}

	public Bundle getMCUBundle() {
		return this.mMCUBundle;
	}

	public void setModuleBundle(Bundle bn) {
		this.mModuleBundle = bn;
	}

	public Bundle getModuleBundle() {
		return this.mModuleBundle;
	}


	public void setOldTrackName(String name){
		this.mOldTrackName=name;
	}
	
	public String getOldTrackName(){
		return this.mOldTrackName;
	}
	
	public void setChangeStatus(boolean isChange){
		this.mIsChangeStatus=isChange;
	}
	
	/**
	 * Read-once flag: the first call after a play-state change returns true and clears the flag,
	 * so a second caller sees false until the next change.
	 */
	public boolean getIsChangeStatus(){
		if(this.mIsChangeStatus){
			this.mIsChangeStatus=false;
			return true;
		}else{
			return false;
		
		}
	}
}
