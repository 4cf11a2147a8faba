package com.microchip.ja.android.manager;

import android.os.Build;

import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBAZoneConstants;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.media.JBAMediaManager;
import com.microchip.ja.android.media.MediaDevice;
import com.microchip.ja.android.utility.JBALog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UPnP control point of the app. An SSDP search finds the devices, their descriptions tell speakers
 * (by manufacturer and model number) from media servers, and each speaker's zone service gives its
 * zone state and carries the zone actions. While it runs, the phone's music is served as a media
 * server of its own (JBALocalMediaServer). The search address is the system property
 * upnp.search.address, by default the SSDP group.
 */
public class JBAUpnpManager {

	public static final String TAG = JBAUpnpManager.class.getSimpleName();

	/**
	 * The speakers' zone service. Every action answers Status (0 success). GetZoneState() gives
	 * ZoneStatus (1 free, 3 client, 4 master), MacAddress, Volume, ZoneSsid and, for a master,
	 * ZoneInfo, the zone XML that JBAZone parses. CreateZone(ZoneName, MacList) is sent to each
	 * member, AddToZone(ZoneSsid) to the joining speaker; MoveToZone(ZoneSsid, MacAddress),
	 * RemoveFromZone(MacAddress), DeleteZone() and SetZoneVolume(WholeZone, MacAddress, Delta) go
	 * to the zone's master.
	 */
	public static final String ZONE_SERVICE = "urn:speaker-example:service:Zone:1";

	/**
	 * The SSDP multicast group and port. The upnp.search.address property replaces it, written as
	 * host:port.
	 */
	private static final String SEARCH_ADDRESS = "239.255.255.250:1900";

	/**
	 * Milliseconds spent collecting M-SEARCH answers. MX 1 asks devices to answer within one
	 * second, which leaves 500 ms of margin.
	 */
	private static final int SEARCH_WAIT = 1500;

	/**
	 * Only these direct children of the root device element are read.
	 */
	private static final List<String> DESCRIPTION_FIELDS = Arrays.asList("deviceType", "friendlyName",
			"manufacturer", "modelNumber", "UDN");

	private static JBAUpnpManager INSTANCE;

	/**
	 * A single thread runs the searches and the stop work in order, so the device map and the
	 * lists are never changed by two of them at once.
	 */
	private final ExecutorService mSearchExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Zone actions run on threads of their own, so a waiting action never holds up a search.
	 */
	private final ExecutorService mActionExecutor = Executors.newCachedThreadPool();
	/**
	 * True while a search waits in the executor but has not started, so repeated requests do not
	 * pile up.
	 */
	private final AtomicBoolean mSearchQueued = new AtomicBoolean();
	private volatile boolean mSearching;
	private Timer mSearchTimer;
	private volatile JBALocalMediaServer mMediaServer;

	/**
	 * Speakers and media servers of the last search, by uuid; replaced whole by each search.
	 */
	private volatile Map<String, Device> mDevices = new HashMap<String, Device>();

	public interface IntrSpeakerListener {
		void onSpeakerAdded(MediaDevice mediaDevice);

		void onSpeakerRemoved(MediaDevice mediaDevice);

		void setSpeakerVolume(String deviceUuid, int volume);

		void setSpeakerZoneStatus(String deviceUuid, String macAddress, int zoneStatus);
	}

	public interface IntrMediaServerListener {
		void onMediaServerAdded(MediaDevice mediaDevice);

		void onMediaServerRemoved(MediaDevice mediaDevice);
	}

	/**
	 * A device as its description and, for a speaker, its zone service tell it.
	 */
	private static class Device extends MediaDevice {
		boolean speaker;
		String zoneControlUrl;
		/**
		 * A speaker without a zone service stays free and has no control URL, so zone actions on
		 * it return -1.
		 */
		int zoneStatus = JBAZoneConstants.FREE_SPEAKER;
		int volume;
		String zoneSsid;
		String zoneInfo;
	}

	public static synchronized JBAUpnpManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new JBAUpnpManager();
		}
		return INSTANCE;
	}

	/**
	 * Starts the scan of the phone's music and serves it as the local media server, then searches
	 * now and every JBAConstants.REFRESH_DURATION, announcing the server each time, until stopUpnp.
	 */
	public synchronized void startUpnp() {
		// Already running, so a second start is ignored.
		if (mSearchTimer != null) {
			return;
		}
		// The phone's music is scanned until some is found, so a later start adds no song twice.
		JBAMediaManager mediaManager = JBAMediaManager.getInstance(JBApp.getInstance());
		if (mediaManager.getChildrenInfo("/Songs", false, 0, 0).isEmpty()) {
			mediaManager.startMediaScan();
		}
		final JBALocalMediaServer mediaServer = new JBALocalMediaServer(getServerName(), searchAddress());
		// A server that fails to start is only logged. Searching goes on without it, and
		// mMediaServer stays null.
		try {
			mediaServer.start();
			mMediaServer = mediaServer;
		} catch (IOException e) {
			JBALog.e(TAG, "media server: " + e);
		}
		// The timer runs on a daemon thread. The first run is immediate, then it repeats every
		// REFRESH_DURATION ms.
		mSearchTimer = new Timer(TAG, true);
		mSearchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A server that stopUpnp has cleared is not announced again, even if this run was
				// already due.
				if (mMediaServer == mediaServer) {
					mediaServer.announce("ssdp:alive");
				}
				requestSearch();
			}
		}, 0, JBAConstants.REFRESH_DURATION);
	}

	/**
	 * Stops the searches and the local media server and forgets the devices found, which empties
	 * the lists.
	 */
	public synchronized void stopUpnp() {
		if (mSearchTimer != null) {
			mSearchTimer.cancel();
			mSearchTimer = null;
		}
		// mMediaServer is cleared before the byebye is queued, so a timer run still in progress
		// will not announce it alive afterwards.
		final JBALocalMediaServer mediaServer = mMediaServer;
		mMediaServer = null;
		// stopUpnp is called on the main thread, where the platform allows no network use.
		mSearchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (mediaServer != null) {
					mediaServer.stop();
				}
				// Media servers are reported removed one by one. Speakers and zones are cleared in
				// bulk below.
				for (Device old : mDevices.values()) {
					if (!old.speaker) {
						JBAMediaServerManager.getInstance().onMediaServerRemoved(old);
					}
				}
				mDevices = new HashMap<String, Device>();
				JBASpeakerController.getInstance().clearSpeakerList();
				JBAZoneController.getInstance().clearZoneList();
			}
		});
	}

	public void refreshUpnpSearch() {
		requestSearch();
	}

	public void pulltoRefreshAction() {
		requestSearch();
	}

	/**
	 * True from the request of a search until its results are handed on.
	 */
	public boolean isRefreshing() {
		// mSearching is checked first, and the search sets it before clearing the queued flag, so
		// a search is never reported as not refreshing in between.
		return mSearching || mSearchQueued.get();
	}

	/**
	 * The name of the phone's own media server: the device's name and a fixed suffix.
	 */
	public String getServerName() {
		return Build.MODEL + JBAConstants.SERVER_NAME_SUFFIX;
	}

	public int createZone(String masterUuid, String macAddresses, String zoneName) {
		return zoneAction(masterUuid, "CreateZone", "ZoneName", zoneName, "MacList", macAddresses);
	}

	public int addSpeakertoExistingZone(String deviceUuid, String zoneSsid) {
		return zoneAction(deviceUuid, "AddToZone", "ZoneSsid", zoneSsid);
	}

	public int moveSpeakerToZone(String masterSpeakerId, String zoneId, String clientMacId) {
		return zoneAction(masterSpeakerId, "MoveToZone", "ZoneSsid", zoneId, "MacAddress", clientMacId);
	}

	public boolean removeSpeakerFromZone(String masterSpeakerUuid, String macAddress) {
		return zoneAction(masterSpeakerUuid, "RemoveFromZone", "MacAddress", macAddress) == JBAZoneConstants.SUCCESS;
	}

	public int deleteZone(String masterSpeakerUuid) {
		return zoneAction(masterSpeakerUuid, "DeleteZone");
	}

	/**
	 * Changes the volume of the whole zone, or of its member with the given MAC, by delta.
	 */
	public int setZoneVolume(String masterUuid, boolean wholeZone, String macAddress, int delta) {
		return zoneAction(masterUuid, "SetZoneVolume", "WholeZone", wholeZone ? "1" : "0", "MacAddress", macAddress,
				"Delta", String.valueOf(delta));
	}

	/**
	 * Sends a zone action to the speaker's zone service and returns its status, or -1 when the
	 * speaker or its service cannot be reached. A change of the zones is followed by a search, which
	 * brings the lists up to date.
	 */
	private int zoneAction(String uuid, final String action, final String... arguments) {
		// The speaker is looked up among the devices of the last search. A speaker the last search
		// did not find gets -1.
		final Device device = uuid == null ? null : mDevices.get(uuid);
		if (device == null || device.zoneControlUrl == null) {
			return -1;
		}
		try {
			// Some callers are on the main thread, where the platform allows no network use, so the
			// action is sent from a worker and waited for.
			Map<String, String> answer = mActionExecutor.submit(new Callable<Map<String, String>>() {
				@Override
				public Map<String, String> call() throws Exception {
					return invoke(device.zoneControlUrl, action, arguments);
				}
			}).get();
			// A missing Status makes this throw, and like a timeout or an unreachable speaker it
			// ends in -1.
			int status = Integer.parseInt(answer.get("Status").trim());
			// SetZoneVolume leaves the zones as they were, so no search follows it.
			if (status == JBAZoneConstants.SUCCESS && !action.equals("SetZoneVolume")) {
				requestSearch();
			}
			return status;
		} catch (Exception e) {
			JBALog.e(TAG, action + ": " + e);
			return -1;
		}
	}

	/**
	 * Queues a search unless one is already waiting to run.
	 */
	private void requestSearch() {
		// Only the change from false to true queues a task, so requests made while one waits merge
		// into it. The task clears the flag when it starts, so a request during a running search
		// queues one more search after it.
		if (mSearchQueued.compareAndSet(false, true)) {
			mSearchExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Set before the queued flag is cleared, so isRefreshing never reads false
					// between the two.
					mSearching = true;
					mSearchQueued.set(false);
					try {
						search();
					} catch (RuntimeException e) {
						JBALog.e(TAG, "search: " + e);
					} finally {
						mSearching = false;
					}
				}
			});
		}
	}

	private void search() {
		Map<String, Device> found = new HashMap<String, Device>();
		for (String location : sendSearch()) {
			try {
				Device device = readDescription(location);
				if (device != null) {
					found.put(device.getUuid(), device);
				}
			} catch (Exception e) {
				JBALog.e(TAG, location + ": " + e);
			}
		}
		Map<String, Device> known = mDevices;
		// The new map is published before the listeners run, so a zone action started from a
		// listener finds this search's devices.
		mDevices = found;

		boolean speakerFound = false;
		JBASpeakerManager speakerListener = JBASpeakerManager.getInstance();
		for (Device device : found.values()) {
			Device old = known.get(device.getUuid());
			if (!device.speaker) {
				// A media server is reported only when it is new. Removals are handled in the loop
				// over known below.
				if (old == null) {
					JBAMediaServerManager.getInstance().onMediaServerAdded(device);
				}
				continue;
			}
			speakerFound = true;
			// A free speaker is reported with onSpeakerAdded on every search, not only the first
			// time it is found.
			if (device.zoneStatus == JBAZoneConstants.FREE_SPEAKER) {
				speakerListener.onSpeakerAdded(device);
			} else {
				// A speaker that joined a zone leaves the speaker list; the zone lists it.
				if (old != null && old.zoneStatus == JBAZoneConstants.FREE_SPEAKER) {
					// Only a speaker that was free in the last search is removed from the speaker
					// list here.
					speakerListener.onSpeakerRemoved(old);
				}
				// Only a master carries ZoneInfo, so only masters add a zone.
				if (device.zoneStatus == JBAZoneConstants.MASTER_SPEAKER) {
					JBAZoneManager.getInstance().zoneAdded(device.getUuid(), device.getIpAddress(), device.zoneInfo);
				}
			}
			// Zone status and volume are pushed for every speaker on every search, free or not.
			speakerListener.setSpeakerZoneStatus(device.getUuid(), device.getMacAddress(), device.zoneStatus);
			speakerListener.setSpeakerVolume(device.getUuid(), device.volume);
		}
		for (Device old : known.values()) {
			if (!found.containsKey(old.getUuid())) {
				if (!old.speaker) {
					JBAMediaServerManager.getInstance().onMediaServerRemoved(old);
				} else if (speakerFound && old.zoneStatus == JBAZoneConstants.FREE_SPEAKER) {
					// With no speaker left, the lists are cleared below instead.
					speakerListener.onSpeakerRemoved(old);
				}
			}
		}

		JBAZoneController zoneController = JBAZoneController.getInstance();
		// When no speaker answered, everything is cleared in one step, and only when the lists are
		// not already empty.
		if (!speakerFound) {
			if (!JBASpeakerController.getInstance().getSpeakers().isEmpty() || !zoneController.getZoneList().isEmpty()) {
				JBASpeakerController.getInstance().clearSpeakerList();
				zoneController.clearZoneList();
			}
			return;
		}
		// A zone is dropped when its master is gone, no longer a master, or now reports another
		// ZoneSsid. Its master's tunnel is stopped before the zone is removed.
		for (JBAZone zone : zoneController.getZoneList()) {
			Device master = found.get(zone.getMasterSpeaker().getUuid());
			if (master == null || master.zoneStatus != JBAZoneConstants.MASTER_SPEAKER
					|| !zone.getSsid().equals(master.zoneSsid)) {
				zone.getMasterSpeaker().stopTCPTunneling(TAG);
				zoneController.removeZone(zone.getSsid());
			}
		}
	}

	private static InetSocketAddress searchAddress() {
		String address = System.getProperty("upnp.search.address", SEARCH_ADDRESS);
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	/**
	 * Sends an M-SEARCH for all devices and returns the LOCATION of each answer.
	 */
	private Set<String> sendSearch() {
		Set<String> locations = new LinkedHashSet<String>();
		DatagramSocket socket = null;
		try {
			InetSocketAddress address = searchAddress();
			// getHostString gives the host as written, without a reverse lookup. ST ssdp:all asks
			// every device and service to answer.
			byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address.getHostString() + ":" + address.getPort()
					+ "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n").getBytes("UTF-8");
			socket = new DatagramSocket();
			socket.send(new DatagramPacket(request, request.length, address));
			// Each receive waits only the time left until the deadline, so the whole search takes
			// at most SEARCH_WAIT however many devices answer.
			long end = System.currentTimeMillis() + SEARCH_WAIT;
			byte[] buffer = new byte[4096];
			for (long wait = SEARCH_WAIT; wait > 0; wait = end - System.currentTimeMillis()) {
				// wait is always above 0 here, because a timeout of 0 would mean waiting forever.
				socket.setSoTimeout((int) wait);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// A device answers once per type it offers, so the same LOCATION often arrives
				// several times. The set keeps one of each, in order of arrival.
				for (String line : new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\r\n")) {
					// The header name is matched without regard to case. 9 is the length of
					// "LOCATION:".
					if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) {
						locations.add(line.substring(9).trim());
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// the answers are all in
		} catch (IOException e) {
			JBALog.e(TAG, "M-SEARCH: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return locations;
	}

	/**
	 * Reads the root device of a description; returns null for a device that is neither a speaker
	 * nor a media server.
	 */
	private Device readDescription(String location) throws IOException, XmlPullParserException {
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, String> services = new HashMap<String, String>();
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			// With a null encoding the parser takes the charset from the XML declaration.
			xpp.setInput(connection.getInputStream(), null);
			// This is the depth of the first device element, the root device: 2 under root. Its
			// fields are at depth 3, and serviceType and controlURL under serviceList/service at
			// depth 5. Closing a service at depth 4 stores the pair.
			int deviceDepth = 0;
			String serviceType = null;
			String controlUrl = null;
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					int depth = xpp.getDepth();
					if (deviceDepth == 0) {
						if (name.equals("device")) {
							deviceDepth = depth;
						}
					} else if (depth == deviceDepth + 1 && DESCRIPTION_FIELDS.contains(name)) {
						fields.put(name, xpp.nextText().trim());
					} else if (depth == deviceDepth + 3 && name.equals("serviceType")) {
						serviceType = xpp.nextText().trim();
					} else if (depth == deviceDepth + 3 && name.equals("controlURL")) {
						controlUrl = xpp.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && xpp.getDepth() == deviceDepth + 2
						&& xpp.getName().equals("service")) {
					// only the root device's own services; embedded devices lie deeper
					services.put(serviceType, controlUrl);
					serviceType = null;
					controlUrl = null;
				}
			}
		} finally {
			connection.disconnect();
		}

		String manufacturer = fields.get("manufacturer");
		String modelNumber = fields.get("modelNumber");
		String deviceType = fields.get("deviceType");
		Device device = new Device();
		// A speaker is recognised by one of two manufacturer and model number pairs. Both values
		// must match exactly.
		device.speaker = (JBAConstants.MANUFACTURER_NAME.equals(manufacturer) && JBAConstants.MODEL_NUMBER.equals(modelNumber))
				|| (JBAConstants.BENQ_MANUFACTURER_NAME.equals(manufacturer) && JBAConstants.BENQ_MODEL_NUMBER.equals(modelNumber));
		// A device is kept only if it has a UDN and is either a speaker or has a MediaServer
		// device type.
		if (fields.get("UDN") == null || !device.speaker && (deviceType == null || !deviceType.contains(":device:MediaServer:"))) {
			return null;
		}
		device.setUuid(fields.get("UDN"));
		device.setName(fields.get("friendlyName"));
		device.setIpAddress(new URL(location).getHost());
		if (device.speaker) {
			device.setDeviceType(104);
			if (services.get(ZONE_SERVICE) != null) {
				// The control URL may be relative, so it is resolved against the description's
				// location.
				device.zoneControlUrl = new URL(new URL(location), services.get(ZONE_SERVICE)).toString();
				Map<String, String> state = invoke(device.zoneControlUrl, "GetZoneState");
				// A missing ZoneStatus or Volume makes this throw. The search then logs this
				// location and leaves the device out.
				device.zoneStatus = Integer.parseInt(state.get("ZoneStatus").trim());
				device.setMacAddress(state.get("MacAddress"));
				device.volume = Integer.parseInt(state.get("Volume").trim());
				device.zoneSsid = state.get("ZoneSsid");
				device.zoneInfo = state.get("ZoneInfo");
			}
		}
		return device;
	}

	/**
	 * Posts a SOAP action to a control URL and returns the values of its answer by name.
	 */
	private static Map<String, String> invoke(String controlUrl, String action, String... arguments)
			throws IOException, XmlPullParserException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
				+ " xmlns:u=\"" + ZONE_SERVICE + "\">");
		// Arguments come in name and value pairs. An odd count throws, and only the values are
		// escaped.
		for (int i = 0; i < arguments.length; i += 2) {
			body.append('<').append(arguments[i]).append('>').append(escape(arguments[i + 1]))
					.append("</").append(arguments[i]).append('>');
		}
		body.append("</u:").append(action).append("></s:Body></s:Envelope>");
		byte[] bytes = body.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		connection.setRequestProperty("SOAPACTION", "\"" + ZONE_SERVICE + "#" + action + "\"");
		// Fixed-length mode sends a Content-Length header and no chunked body.
		connection.setFixedLengthStreamingMode(bytes.length);
		Map<String, String> values = new HashMap<String, String>();
		try {
			OutputStream os = connection.getOutputStream();
			os.write(bytes);
			os.close();
			InputStream is = connection.getInputStream();
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(is, null);
			String name = null;
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = xpp.getName();
					// Each element starts as "" and collects all of its text events, so text the
					// parser splits, for example at an entity, is joined. A later element of the
					// same name replaces an earlier one.
					values.put(name, "");
				} else if (event == XmlPullParser.TEXT && name != null) {
					values.put(name, values.get(name) + xpp.getText());
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				}
			}
		} finally {
			connection.disconnect();
		}
		return values;
	}

	static String escape(String text) {
		// "&" is replaced first, so the entities added after it are not escaped again. Null
		// becomes "".
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
