/*
 * Builds zone objects from a master speaker's device id, IP address and zone info text, and keeps
 * the shared zone controller in step with them. zoneAdded is the entry point: it parses a zone
 * through getZone, then either merges it into the zone already stored under the same SSID
 * (copyChanges, then handleMasterSpeakerChanges) or, if it passes isValidZoneObj, registers it and
 * starts TCP tunneling on its master speaker. A merge ends with a synchronous local broadcast that
 * carries the zone's SSID. The remaining public methods pass zone create, move, delete and volume
 * requests to the speakers or to the UPnP manager and return their status codes.
 */
package com.microchip.ja.android.manager;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBAZoneInfo;
import com.microchip.ja.android.utility.JBALog;

import java.util.ArrayList;

public class JBAZoneManager {
    public static final String TAG = JBAZoneManager.class.getSimpleName();
    /**
     * Created lazily by getInstance on its first call and reused after that.
     */
    private static JBAZoneManager INSTANCE = null;
    private JBAZoneController mZoneController = null;
    private long mLastRefreshed = 0;

    private JBAZoneManager() {
        mZoneController = JBAZoneController.getInstance();
    }

    public static JBAZoneManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JBAZoneManager();
        }
        return INSTANCE;
    }

    /**
     * Presets the master speaker's IP, uuid and device type before parsing, so those values are
     * present even when the zone info fails to parse.
     */
    public JBAZone getZone(String deviceid, String ipAddres, String zoneInfo) {
        JBAZone jbaZone = new JBAZone();
        jbaZone.getMasterSpeaker().setIpAddress(ipAddres);
        jbaZone.getMasterSpeaker().setUuid(deviceid);
        jbaZone.getMasterSpeaker().setDeviceType(102);

        // A parse failure is only logged, so the caller still gets a zone; zoneAdded then drops it
        // if no SSID was set.
        try {
            jbaZone.parseZoneInfo(zoneInfo);
        } catch (Exception e) {
            JBALog.d(TAG, "Exception:" + e);
        }

        // Runs after parsing, so the volume comes from whatever zone state the parse produced.
        jbaZone.setVolume(jbaZone.getZoneVolume());
        return jbaZone;
    }

    public void zoneAdded(String deviceid, String ipAddres, String zoneInfo) {
        JBAZone jbaNewZoneObj = getZone(deviceid, ipAddres, zoneInfo);
        // Without an SSID there is no key to look up or store the zone under.
        if (jbaNewZoneObj.getSsid() == null) {
            return;
        }
        // The SSID is the identity of a zone: a known SSID means an update, an unknown one means a
        // new zone.
        JBAZone jbaZoneObj = mZoneController.getZone(jbaNewZoneObj.getSsid());
        if (jbaZoneObj != null) {
            /**
             * copy the changes from newZone to OldZone object
             */
            copyChanges(jbaNewZoneObj, jbaZoneObj);
        } else {
            // A new zone is registered only if it has an SSID, a master speaker, and that speaker
            // has both an IP and a MAC address.
            if (isValidZoneObj(jbaNewZoneObj)) {
                JBAZoneController.getInstance().addToZone(jbaNewZoneObj);
                jbaNewZoneObj.getMasterSpeaker().startTcpTunneling();
            }
        }
    }

    /**
     * Returns false at the first missing field, checked in order: SSID, master speaker, its IP,
     * its MAC address; the null check keeps the two later calls from running on a missing speaker.
     */
    private boolean isValidZoneObj(JBAZone jbaZone) {
        boolean status = true;
        JBALog.d(TAG, "isValidZone:" + jbaZone.getSsid());
        if (TextUtils.isEmpty(jbaZone.getSsid())) {
            status = false;
        } else if (jbaZone.getMasterSpeaker() == null) {
            status = false;
        } else if (TextUtils.isEmpty(jbaZone.getMasterSpeaker().getIpAddress())) {
            status = false;
        } else if (TextUtils.isEmpty(jbaZone.getMasterSpeaker().getMacAddress())) {
            status = false;
        }
        return status;
    }

    private void copyChanges(JBAZone jbaNewZoneObj, JBAZone jbaZoneObj) {
        // An invalid update changes nothing: the stored zone stays as it was and no broadcast is
        // sent.
        if (isValidZoneObj(jbaNewZoneObj)) {
            // Speaker fields are copied only when the two master speakers are not equal.
            if (!jbaNewZoneObj.getMasterSpeaker().equals(jbaZoneObj.getMasterSpeaker())) {
                handleMasterSpeakerChanges(jbaNewZoneObj.getMasterSpeaker(), jbaZoneObj.getMasterSpeaker());
            }

                // Clear the list and set the new client speaker list
                jbaZoneObj.getClientSpeakerList().clear();
                // Old client entries are cleared first, so the stored zone ends up with the client
                // list from the latest zone info.
                jbaZoneObj.setClientSpeakers(jbaNewZoneObj.getClientSpeakerList());

            JBALog.d("debug","ClientListSize:"+jbaZoneObj.getClientSpeakerList().size());

                // Recomputed after the client list is replaced, so it is based on the updated
                // zone.
                jbaZoneObj.setVolume(jbaZoneObj.getZoneVolume());

            /**
             * send the Broadcast
             */
            Intent intent = new Intent();
            intent.setAction("com.microchip.ja.android.zone.ZONE_UPDATED");
            intent.putExtra("zone_ssid", jbaZoneObj.getSsid());
            // sendBroadcastSync runs the matching receivers before this call returns.
            sendZoneBroadCast(intent);
        }
    }

    private void sendZoneBroadCast(Intent intent) {
        LocalBroadcastManager.getInstance(JBApp.getInstance()).sendBroadcastSync(intent);
        JBALog.d("broadcast", "Action:" + intent.getAction() + "," + "status:");
    }

    private void handleMasterSpeakerChanges(JBASpeaker newMasterSpeaker, JBASpeaker oldMasterSpeaker) {
        JBALog.d("vol", "MasterSpeakerName:" + newMasterSpeaker.getName());
        JBALog.d("vol", "masterSpeakerVol:" + newMasterSpeaker.getVolume());
        // Name and volume are always taken from the new data; the IP address is handled separately
        // below.
        oldMasterSpeaker.setName(newMasterSpeaker.getName());
        /**
         * Sets the new Volume
         */
        oldMasterSpeaker.setVolume(newMasterSpeaker.getVolume());

        // check if Ipaddress has been changed.
        String newIpAddress = newMasterSpeaker.getIpAddress();
        String oldIpAddress = oldMasterSpeaker.getIpAddress();
        // An empty new IP keeps the old one, and an unchanged IP leaves the running tunnel alone.
        if (!TextUtils.isEmpty(newIpAddress) && !TextUtils.equals(newIpAddress, oldIpAddress)) {
            JBALog.d(TAG, "handleMasterSpeakerChanged IpAddress Changed:" + "OldIP:" + oldIpAddress + "," + "NewIpAddress:" + newIpAddress);
            /**
             * If ipAddress changes then stop the port forwarding and restart again with new ipaddress
             */
            oldMasterSpeaker.stopTCPTunneling("handleMasterSpeakerChanged");
            // set the new IpAddress
            oldMasterSpeaker.setIpAddress(newIpAddress);
            //restart again with new Ipaddress
            oldMasterSpeaker.startTcpTunneling();
        }

    }

    /**
     * Sends every speaker the zone name and the full MAC list, and returns the speakers whose call
     * gave a nonzero status; an empty return means all succeeded.
     */
    public ArrayList<JBASpeaker> createZone(JBAZoneInfo zoneInfo) {
        String macAddress = "";
        ArrayList<JBASpeaker> failedList = new ArrayList<JBASpeaker>();

        // space-separated MAC addresses of all speakers in the zone
        for (JBASpeaker jbaSpeaker : zoneInfo.getSpeakerList()) {
            // For speakers with MACs m1 and m2 this builds "m1 m2 ", which keeps a trailing space.
            macAddress += jbaSpeaker.getMacAddress() + " ";
        }


        for (JBASpeaker jbaSpeaker : zoneInfo.getSpeakerList()) {
            int status = jbaSpeaker.createZone(zoneInfo.getZoneName(), macAddress);
            if (status != 0) {
                failedList.add(jbaSpeaker);
            }
        }
        return failedList;
    }

    public int addSpeakerToExistingZone(String deviceId, String ssid) {
        return JBAUpnpManager.getInstance().addSpeakertoExistingZone(deviceId, ssid);
    }

    public void onMasterSpeakerRemoved(JBASpeaker jbaSpeaker) {
        JBAZoneController.getInstance().removeSpeakerFromZone(TAG, jbaSpeaker);
    }

    public int moveSpeakerToZone(String masterSpeakerId, String zoneId, String clieantMacId) {
        return JBAUpnpManager.getInstance().moveSpeakerToZone(masterSpeakerId, zoneId, clieantMacId);
    }

    public int deletZone(String masterSpeakerId) {
        // Stays -1 when the id is empty or null, and then no request is sent.
        int status = -1;
        if (!TextUtils.isEmpty(masterSpeakerId)) {
            status = JBAUpnpManager.getInstance().deleteZone(masterSpeakerId);
        }
        return status;
    }

    public int setZoneVolume(String masterSpeakerId, boolean type, String macAddress, int vol) {
        return JBAUpnpManager.getInstance().setZoneVolume(masterSpeakerId, type, macAddress, vol);
    }
}
