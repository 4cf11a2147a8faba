/*
 * Keeps the shared zones keyed by SSID and reports changes through local ZONE_ADDED and
 * ZONE_REMOVED broadcasts sent via the application instance. A zone is matched to speakers through
 * its master speaker: lookup by speaker, the master list and removal by speaker all check masters
 * only. Removing a master deletes its whole zone, broadcasts that SSID and stops the speaker's TCP
 * tunnel. The speaker controller calls removeSpeakerFromZone for speakers it does not track.
 */
package com.microchip.ja.android.controller;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.manager.JBAZone;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.utility.JBALog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class JBAZoneController {

    public static final String TAG = JBAZoneController.class.getSimpleName();
    /**
     * Keyed by SSID, so adding a zone with an existing SSID replaces the earlier zone.
     */
    private ConcurrentHashMap<String, JBAZone> mZoneMap;

    private static JBAZoneController INSTANCE = null;

    private JBAZoneController() {
        mZoneMap = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized, like the speaker controller, so two threads calling at once get one instance.
     */
    public static synchronized JBAZoneController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JBAZoneController();
        }
        return INSTANCE;
    }

    /**
     * An empty SSID skips storing, but ZONE_ADDED is still broadcast. The zone must have a master
     * speaker, because its UUID and MAC are read without a check.
     */
    public synchronized void addToZone(JBAZone zoneInfo) {
        String zoneSsid = zoneInfo.getSsid();
        if (!TextUtils.isEmpty(zoneSsid)) {
            mZoneMap.put(zoneSsid, zoneInfo);
        }
        Intent intent = new Intent();
        intent.setAction("com.microchip.ja.android.zone.ZONE_ADDED");
        intent.putExtra("zone_ssid", zoneInfo.getSsid());
        intent.putExtra("master_speaker_uuid", zoneInfo.getMasterSpeaker().getUuid());
        intent.putExtra("master_speaker_mac_address", zoneInfo.getMasterSpeaker().getMacAddress());
        sendZoneBroadCast(intent);

        JBALog.d(TAG, "Zoned Added:" + zoneInfo.getSsid());
    }

    /**
     * Nothing is broadcast when the SSID is empty or absent, so every ZONE_REMOVED sent here
     * matches a real removal.
     */
    public synchronized void removeZone(String zoneSsid) {
        if (!TextUtils.isEmpty(zoneSsid)) {
            JBAZone jbaZone = mZoneMap.remove(zoneSsid);
            if (jbaZone != null) {
                Intent intent = new Intent();
                intent.setAction("com.microchip.ja.android.zone.ZONE_REMOVED");
                intent.putExtra("zone_ssid", zoneSsid);
                JBALog.d(TAG, "Zoned removed:" + zoneSsid);
                sendZoneBroadCast(intent);
            }
        }
    }

    /**
     * Copies the current zones into a new list, so later map changes do not show in it.
     */
    public synchronized ArrayList<JBAZone> getZoneList() {
        ArrayList<JBAZone> zoneList = new ArrayList<>();

        for (String key : mZoneMap.keySet()) {
            zoneList.add(mZoneMap.get(key));
        }
        return zoneList;
    }

    /**
     * Logs the action and the return value of sendBroadcast, which is true only when some receiver
     * was registered for it.
     */
    private static void sendZoneBroadCast(Intent i) {

        boolean status = LocalBroadcastManager.getInstance(JBApp.getInstance()).sendBroadcast(i);
        JBALog.d("broadcast", "Action:"+i.getAction() + ",status:" + status);
    }

    /**
     * Uses an exact, case-sensitive TextUtils.equals comparison. With no zones the name is always
     * available.
     */
    public boolean isZoneNameAvailable(String zoneName) {
        boolean isAvailable = true;
        for (String zoneSsid : mZoneMap.keySet()) {
            JBAZone jbaZone = mZoneMap.get(zoneSsid);

            if (TextUtils.equals(zoneName, jbaZone.getZoneName())) {
                isAvailable = false;
                break;
            }
        }
        return isAvailable;
    }

    /**
     * Stops each removed zone's master tunnel. It then sends a single ZONE_REMOVED whose zone_ssid
     * is the marker all_zone_removed rather than a real SSID, even when no zone existed.
     */
    public void clearZoneList() {

        for (String key : mZoneMap.keySet()) {
            JBAZone jbaZone = mZoneMap.remove(key);
            if (jbaZone != null)
                jbaZone.getMasterSpeaker().stopTCPTunneling("clearZoneList");
        }

        sendZoneRemoveBroadCast("all_zone_removed");
    }

    public JBAZone getZone(String key) {
        if (mZoneMap == null) {
            return null;
        }

        return mZoneMap.get(key);
    }

    private void sendZoneRemoveBroadCast(String ssId) {
        Intent intent = new Intent();
        intent.setAction("com.microchip.ja.android.zone.ZONE_REMOVED");
        intent.putExtra("zone_ssid", ssId);
        sendZoneBroadCast(intent);
    }

    /**
     * Returns false for an empty or unknown SSID. Otherwise it checks the master first, then each
     * client, using equals.
     */
    public boolean isPartOfZone(String zoneSsid, JBASpeaker speaker) {
        boolean status = false;

        if (TextUtils.isEmpty(zoneSsid)) {
            return status;
        }

        JBAZone zone = mZoneMap.get(zoneSsid);
        if (zone == null) {
            return status;
        }

        JBASpeaker masterSpeaker = zone.getMasterSpeaker();
        if (masterSpeaker.equals(speaker)) {
            return true;
        }

        ArrayList<JBASpeaker> clientSpeakerList = zone.getClientSpeakerList();
        for (JBASpeaker jbaSpeaker : clientSpeakerList) {

            if (jbaSpeaker.equals(speaker)) {
                status = true;
                break;
            }
        }

        return status;
    }

    public boolean isPartOfZone(JBASpeaker jbaSpeaker) {
        //Master Speaker Only As of now
        boolean status = false;
        for (String zoneSsid : mZoneMap.keySet()) {
            JBAZone jbaZone = mZoneMap.get(zoneSsid);
            JBASpeaker jbaMasterSpeaker = jbaZone.getMasterSpeaker();
            if (jbaSpeaker != null && jbaMasterSpeaker != null && jbaMasterSpeaker.equals(jbaSpeaker)) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Returns the first zone in key order whose master equals the speaker, or null.
     */
    public JBAZone getZone(JBASpeaker jbaSpeaker) {
        //Master Speaker Only As of now
        for (String zoneSsid : mZoneMap.keySet()) {
            JBAZone jbaZone = mZoneMap.get(zoneSsid);
            JBASpeaker jbaMasterSpeaker = jbaZone.getMasterSpeaker();
            if (jbaSpeaker != null && jbaMasterSpeaker != null && jbaMasterSpeaker.equals(jbaSpeaker)) {
                return jbaZone;
            }
        }
        return null;
    }

    /**
     * Adds one entry per zone, so a speaker that masters two zones appears twice.
     */
    public ArrayList<JBASpeaker> getAllMasterSpeakers(){
        ArrayList<JBASpeaker> masterSpeakers = new ArrayList<>();
        for (String zoneSsid : mZoneMap.keySet()) {
            JBAZone jbaZone = mZoneMap.get(zoneSsid);
            JBASpeaker jbaSpeaker = jbaZone.getMasterSpeaker();
            masterSpeakers.add(jbaSpeaker);
        }
        return masterSpeakers;
    }

    /**
     * Stops at the first zone whose master UUID matches. The from string is used only in log
     * messages.
     */
    public boolean removeSpeakerFromZone(String from, JBASpeaker speaker) {
        boolean status = false;

        JBALog.d(TAG, "removeSpeakerFromZone:"+speaker);

        //Search in all Master speaker and remove speaker from master list
        for (String zoneSsid : mZoneMap.keySet()) {
            JBAZone jbaZone = mZoneMap.get(zoneSsid);
            boolean masterRemoved = removeMasterSpeakerFromZone(from, jbaZone, speaker);
            if (masterRemoved) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Always returns false and changes nothing.
     */
    public boolean removeClientSpeaker(JBAZone jbaZone, JBASpeaker speaker) {
        return false;
    }

    /**
     * Matches by UUID rather than equals. On a match it removes the zone, broadcasts its SSID, and
     * stops the tunnel of the passed speaker object, not the stored master. The zone's master must
     * be non-null, since it is logged first.
     */
    public boolean removeMasterSpeakerFromZone(String from, JBAZone jbaZone, JBASpeaker speaker) {
        JBALog.d(TAG, "removeSpeakerFromZone: Mater Speaker removed from:" + jbaZone.getMasterSpeaker().getUuid()
                + ",removedSpeaker:" + speaker.getUuid());

        boolean status = false;
        //remove if it is master speaker
        if (jbaZone != null && speaker != null && speaker.getUuid() != null
                && TextUtils.equals(jbaZone.getMasterSpeaker().getUuid(), speaker.getUuid())) {
            mZoneMap.remove(jbaZone.getSsid());
            sendZoneRemoveBroadCast(jbaZone.getSsid());
            speaker.stopTCPTunneling("removeSpeakerFromZone");

            JBALog.d(TAG, "removeSpeakerFromZone: Mater Speaker removed from:" + from);
            status = true;
        }
        return status;
    }

    /**
     * An empty UUID returns null without scanning. Otherwise it returns the first master with an
     * equal UUID.
     */
    public JBASpeaker getZoneMasterSpeaker(String masterSpeakerUuid) {
        if (TextUtils.isEmpty(masterSpeakerUuid) == false) {
            ArrayList<JBASpeaker> masterSpeakerList = getAllMasterSpeakers();

            for (JBASpeaker masterSpeaker : masterSpeakerList) {

                if (TextUtils.equals(masterSpeakerUuid, masterSpeaker.getUuid())) {
                    return masterSpeaker;
                }

            }
        }
        return null;
    }
}
