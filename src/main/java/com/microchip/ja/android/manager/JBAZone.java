/*
 * Models a speaker zone as a master speaker plus a list of client speakers, filled by pull-parsing
 * a zone XML document. The top-level parser hands the master and clients sections to sub-parsers
 * that consume events up to their own end tag, while name, SSID and client count come from
 * top-level text. Volume changes are sent to JBAZoneManager as relative deltas, computed from the
 * integer average of the member volumes, and then the master's notifier is told. Zones compare
 * equal by SSID.
 */
package com.microchip.ja.android.manager;

import android.text.TextUtils;

import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MainSingleton;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.utility.JBALog;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class JBAZone extends JBASpeaker {

	/**
	 * Starts as an empty speaker so parsing and the volume math never meet a null master.
	 */
	private JBASpeaker masterSpeaker = new JBASpeaker();
	/**
	 * Owned list: setClientSpeakers copies into it and getClientSpeakerList returns a copy, so
	 * callers share the speaker objects but not the list.
	 */
	private ArrayList<JBASpeaker> clientSpeakers = new ArrayList<JBASpeaker>();
	private String ssid;
	private String zoneName;
	/**
	 * Zone-level volume; getVolume and setVolume are overridden to use this field instead of the
	 * inherited speaker volume.
	 */
	private int volume;
	/**
	 * Taken from the noOfClients text, not counted from clientSpeakers, so the two can differ.
	 */
	private int size;
	private String zoneId;

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getZoneId() {
		return zoneId;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public JBASpeaker getMasterSpeaker() {
		return masterSpeaker;
	}

	public void setMasterSpeaker(JBASpeaker masterSpeaker) {
		this.masterSpeaker = masterSpeaker;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setClientSpeakers(ArrayList<JBASpeaker> clientSpeakers) {
		// Clearing before adding replaces the contents; a null argument makes addAll throw after
		// the list is already cleared.
		this.clientSpeakers.clear();
		this.clientSpeakers.addAll(clientSpeakers);
	}

	/**
	 * Clients are appended to the existing list and nothing here clears it first, so parsing twice
	 * into one zone adds each client again. A number that fails to parse throws out of this
	 * method.
	 */
	public void parseZoneInfo(String xmlString) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString));
		int eventType;
		eventType = xpp.getEventType();
		String startTag = "";
		LogUtils.d("JBAZone", "Parser:" + xmlString);
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String value;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String startTagName = xpp.getName();
				startTag = startTagName;
				// The sub-parser returns positioned on the matching end tag, and the xpp.next() at
				// the bottom of the loop then steps past it.
				if (TextUtils.equals(startTagName, "master"))
					parseMasterSpeakerDetails(eventType, xpp);
				else if (TextUtils.equals(startTagName, "clients"))
					parseZoneClientInfo(eventType, xpp);
				break;
			case XmlPullParser.END_TAG:
				String endTagName = xpp.getName();
				// Resetting startTag on the matching end tag keeps whitespace text between
				// elements from being stored under the previous tag's name.
				if (TextUtils.equals(startTag, endTagName))
					startTag = "";
				break;
			case XmlPullParser.TEXT:
				value = xpp.getText();
				handleZoneInfo(startTag, value);
				break;
			case XmlPullParser.CDSECT:
				break;
			default:
				break;
			}
			eventType = xpp.next();
		}
		JBALog.d("parser", "Parser Ended");
	}

	/**
	 * Parses the clients section of the zone info into client speakers.
	 * @param eventType the current parser event
	 * @param xpp the parser positioned at the clients tag
	 * @throws Exception
	 */
	private void parseZoneClientInfo(int eventType, XmlPullParser xpp)
			throws Exception {
		String startTag = "";
		boolean exit = false;
		JBASpeaker speaker = null;
		while (!exit) {
			String value;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String startTagName = xpp.getName();
				startTag = startTagName;
				if (TextUtils.equals(startTagName, "client")) {
					// Each client element starts a fresh speaker; its name, mac and volume text go
					// into it until its end tag adds it to the list.
					speaker = new JBASpeaker(103);
				}
				break;
			case XmlPullParser.END_TAG:
				String endTagName = xpp.getName();
				if (TextUtils.equals(endTagName, "clients")) {
					exit = true;
				} else if (TextUtils.equals(endTagName, "client")) {
					clientSpeakers.add(speaker);
				} else if (TextUtils.equals(startTag, endTagName))
					startTag = "";
				break;
			case XmlPullParser.TEXT:
				value = xpp.getText();
				if (TextUtils.equals(startTag, "name")) {
					String sName = null;
					// Rereads the parsed text as UTF-8 bytes that had been taken as ISO-8859-1, so
					// "Ã©" becomes "é".
					if (value != null)
						sName = new String(value.getBytes("ISO-8859-1"),
								"UTF-8");
					speaker.setName(sName);
				} else if (TextUtils.equals(startTag, "mac")) {
					speaker.setMacAddress(value);
				} else if (TextUtils.equals(startTag, "volume")) {
					int intVol = 0;
					// An empty or null volume gives 0. Surrounding spaces are trimmed, but
					// non-numeric text throws NumberFormatException.
					if (!TextUtils.isEmpty(value))
						intVol = Integer.parseInt(value.trim());
					speaker.setVolume(intVol);
				}
				break;
			}
			eventType = xpp.next();
		}
	}
	
	private void handleZoneInfo(String startTag, String value) {
		if (TextUtils.equals(startTag, "zonename")) {
			// The zone name gets the same ISO-8859-1 to UTF-8 reread. If it fails, or the value is
			// null, zoneName becomes null.
			String sName = null;
			if (value != null)
				try {
					sName = new String(value.getBytes("ISO-8859-1"), "UTF-8");
					LogUtils.d(TAG, value + " , " + sName);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			zoneName = sName;
		} else if (TextUtils.equals(startTag, "ssid")) {
			ssid = value;
		} else if (TextUtils.equals(startTag, "noOfClients")) {
			size = getIntegerValue(value);
		}
	}

	/**
	 * Null or empty gives 0. The value is not trimmed, so " 3" throws NumberFormatException.
	 */
	private int getIntegerValue(String value) {
			int intVal = 0;
			if (!TextUtils.isEmpty(value)) {
				intVal = Integer.parseInt(value);
			}
		return intVal;
	}

	private void parseMasterSpeakerDetails(int eventType, XmlPullParser xpp)
			throws Exception {
		String startTag = "";
		boolean exit = false;
		while (!exit) {
			String value;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String startTagName = xpp.getName();
				startTag = startTagName;
				JBALog.d("zone1", "StartTag:" + startTag);
				break;
			case XmlPullParser.END_TAG:
				String endTagName = xpp.getName();
				if (TextUtils.equals(endTagName, "master")) {
					exit = true;
				} else if (TextUtils.equals(startTag, endTagName))
					startTag = "";
				break;
			case XmlPullParser.TEXT:
				value = xpp.getText();
				if (TextUtils.equals(startTag, "name")) {
					String sName = null;
					if (value != null)
						sName = new String(value.getBytes("ISO-8859-1"),
								"UTF-8");
					masterSpeaker.setName(sName);
				} else if (TextUtils.equals(startTag, "mac")) {
					masterSpeaker.setMacAddress(value);
				} else if (TextUtils.equals(startTag, "volume")) {
					int intVol = 0;
					if (!TextUtils.isEmpty(value))
						intVol = Integer.parseInt(value.trim());
					// While MainSingleton reports a volume adjustment in progress, the parsed
					// master volume is dropped; the name and MAC still update.
					if (MainSingleton.getInstance().isAdjustingVolume() == false)
						masterSpeaker.setVolume(intVol);
				}
				break;
			}
			eventType = xpp.next();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Zones are equal when their SSIDs match. A zone with a null SSID equals nothing, nor does
		// anything that is not a zone.
		if (o instanceof JBAZone) {
			if (ssid != null)
				return TextUtils.equals(ssid, ((JBAZone) o).getSsid());
		}
		return false;
	}

	/**
	 * @return a copy of the client speakers
	 */
	public ArrayList<JBASpeaker> getClientSpeakerList() {
		JBALog.d("vol", "getClientSpeaker:" + clientSpeakers.size());
		ArrayList<JBASpeaker> speakerList = new ArrayList<JBASpeaker>(clientSpeakers);
		return speakerList;
	}
	
	@Override
	public int getVolume() {
		return volume;
	}

	@Override
	public void setVolume(int volume) {
		this.volume = volume;
	}

	private void updateVoume() {
		// Stores the sum of the master and client volumes, not their average; for example, 40, 20
		// and 30 give 90.
		int currrentVol = masterSpeaker.getVolume();
		for (JBASpeaker speaker : clientSpeakers) {
			currrentVol += speaker.getVolume();
		}
		this.volume = currrentVol;
	}

	/**
	 * Stores vol as the zone volume, then sends vol minus the integer average of all member
	 * volumes as a zone-wide change with an empty MAC. For example, master 40 and clients 20 and
	 * 30 average 30, so vol 50 sends +20. Member speaker volumes are not changed here. Returns the
	 * manager's status.
	 */
	public int updateZoneVolume(int vol) {
		int currrentVol = masterSpeaker.getVolume();
		this.volume = vol;
		for (JBASpeaker speaker : clientSpeakers) {
			currrentVol += speaker.getVolume();
		}
		currrentVol /= (1 + clientSpeakers.size());
		int stat = JBAZoneManager.getInstance().setZoneVolume(
				masterSpeaker.getUuid(), true, "", (vol - currrentVol));
		JBALog.d("vol", "setZoneVolume stat:" + stat);		
		notifieUpdation();
		return stat;
	}

	/**
	 * Does nothing when the master has no notifier attached.
	 */
	private void notifieUpdation() {
		IntrDataChangeNotifier mNotifier = masterSpeaker.getNotifier();
		if (mNotifier != null) {
			mNotifier.notifyDataSetChanged();
		}
	}

	public void sendSpeakerVolume(int vol) {

	}

	/**
	 * Sends the difference from this speaker's stored volume, targeted by its MAC; for example,
	 * stored 25 and vol 40 send +15. The stored volume becomes vol whatever status comes back, so
	 * the next delta is measured from it.
	 */
	public int updateSpeakerVolume(JBASpeaker speaker, int vol) {
		int currrentVol = 0;
		currrentVol = vol - speaker.getVolume();

		int stat = JBAZoneManager.getInstance().setZoneVolume(
				masterSpeaker.getUuid(), false, speaker.getMacAddress(),
				currrentVol);
		LogUtils.d("vol", "Vol:" + vol + "  SpeakerVol:" + speaker.getVolume()
				+ "  VolDelta:" + currrentVol + "  setZoneClientVolume stat:"
				+ stat);
		speaker.setVolume(vol);
		notifieUpdation();
		return stat;
	}

	@Override
	public String toString() {
		return "JBAZone [volume=" + volume + "]";
	}

	/**
	 * Integer average of the master and client volumes; for example, 40, 20 and 31 give 91/3 = 30,
	 * and with no clients it is the master's volume alone.
	 */
	public int getZoneVolume() {
		int currrentVol = masterSpeaker.getVolume();
		for (JBASpeaker speaker : clientSpeakers) {
			currrentVol += speaker.getVolume();
		}
		currrentVol /= (1 + clientSpeakers.size());		
		return currrentVol;
	}

}
