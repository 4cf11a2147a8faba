/*
 * Tracks discovered speakers by UUID in one shared map and keeps each speaker's TCP tunnel in step
 * with it. A new UUID is stored, announced with a local SPEAKER_ADDED broadcast, and its tunnel
 * started. A known UUID only gets its name refreshed, and its tunnel restarted when a different,
 * non-empty IP arrives. Removing a tracked speaker stops its tunnel and broadcasts
 * SPEAKER_REMOVED; an untracked one is handed to the zone controller instead. Broadcasts go
 * through LocalBroadcastManager, bound to the activity captured at construction.
 */
package com.microchip.ja.android.controller;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brarovex.trevolo.ui.TreVoloMainActivity;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.utility.JBALog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JBASpeakerController {

    public static final String TAG = JBASpeakerController.class.getSimpleName();
    private static JBASpeakerController INSTANCE = null;
    private TreVoloMainActivity mApp = null;

    /**
     * Being a ConcurrentHashMap, this map can be removed from or read while the loops below
     * iterate its keySet, without a ConcurrentModificationException.
     */
    private Map<String, JBASpeaker> mSpeakers = new ConcurrentHashMap<>();

    /**
     * The activity returned on the first call is kept and used for all later broadcasts.
     */
    public static synchronized JBASpeakerController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JBASpeakerController(TreVoloMainActivity.getInstance());
        }
        return INSTANCE;
    }

    public JBASpeakerController(TreVoloMainActivity treVoloMainActivity) {
        mApp = treVoloMainActivity;
    }



    public void addSpeaker(JBASpeaker speaker) {
        JBALog.d("debug", "addSpeaker:" + speaker.getName());

        String newUuid = speaker.getUuid();
        // Lookup is by UUID, so a rediscovered speaker updates the stored object and the incoming
        // object itself is not kept.
        JBASpeaker jbaSpeaker = mSpeakers.get(newUuid);
        if (jbaSpeaker == null) {
            //Add new Speaker information in collection
            mSpeakers.put(newUuid, speaker);
            JBALog.d("debug", "new Speaker:" + speaker.getName());

            //Broadcast Speaker Added Intent for discovery update
            sendSpeakeAddedBroadCast(speaker);
            //Start TCP Tunneling
            speaker.startTcpTunneling();
        } else {
            //Speaker object exists update IP Address

            //Update name in case changed
            jbaSpeaker.setName(speaker.getName());

            String newSpeakerIp = speaker.getIpAddress();
            String oldSpeakerIp = jbaSpeaker.getIpAddress();
            JBALog.d("debug", "Speaker Object Existing:" + speaker.getName());
            JBALog.d("debug", "SpeakerOldIp:" +newSpeakerIp+",NewIp:"+ oldSpeakerIp);

            // For example, stored IP A and incoming B stop the old tunnel, store B and then start
            // a new tunnel. An empty incoming IP or an unchanged one leaves the running tunnel
            // alone.
            if (TextUtils.isEmpty(newSpeakerIp) ==false && TextUtils.equals(newSpeakerIp, oldSpeakerIp) == false) {
                //Restart TCP Tunneling
                JBALog.d("debug", "TCP tunnel started");

                //stop old tcp tunnel
                jbaSpeaker.stopTCPTunneling("addSpeaker");

                //update ip address and start tcp connection
                jbaSpeaker.setIpAddress(newSpeakerIp);
                jbaSpeaker.startTcpTunneling();
            }
        }
    }

    private void sendSpeakeAddedBroadCast(JBASpeaker speaker) {
        Intent intent = new Intent();
        intent.setAction("com.microchip.ja.android.speaker.SPEAKER_ADDED");
        intent.putExtra("mac_address", speaker.getMacAddress());
        intent.putExtra("device_uuid", speaker.getUuid());
        sendBroadcast(intent);
    }

    private void sendSpeakerRemoveBroadCast(JBASpeaker jbaSpeaker) {
        Intent intent = new Intent();
        intent.setAction("com.microchip.ja.android.speaker.SPEAKER_REMOVED");
        intent.putExtra("device_uuid", jbaSpeaker.getUuid());
        intent.putExtra("mac_address", jbaSpeaker.getMacAddress());
        sendBroadcast(intent);
    }


    private void sendBroadcast(Intent intent) {
        boolean status = LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
        JBALog.d("debug", "broadcast status:" + status);
    }

    public void removeSpeaker(JBASpeaker speaker) {

        JBALog.d("debug", "removeSpeaker:" + speaker.getMacAddress());

        if (speaker != null && !TextUtils.isEmpty(speaker.getUuid())) {
            //Remove Speaker information from collection
            JBASpeaker jbaSpeaker = mSpeakers.remove(speaker.getUuid());
            // A miss means the UUID is not tracked. The zone controller then drops a zone whose
            // master has this UUID, which also stops that speaker's tunnel.
            if (jbaSpeaker != null) {
                JBALog.d("debug", "removeSpeaker:" + jbaSpeaker.getName());

                //Stop TCP Tunneling
                jbaSpeaker.stopTCPTunneling("removeSpeaker");

                //Broadcast Speaker Removed Intent for discovery update
                sendSpeakerRemoveBroadCast(jbaSpeaker);
            } else {
                //Speaker not in collection, remove from zone
                JBAZoneController.getInstance().removeSpeakerFromZone("JBASpeakerController-removeSpeaker", speaker);
            }
        }
    }

    /**
     * Builds a new list on each call, so callers can change it without affecting the map. Order
     * follows key iteration, not discovery order.
     */
    public ArrayList<JBASpeaker> getSpeakers() {
        ArrayList<JBASpeaker> speakersList = new ArrayList<JBASpeaker>();

        for (String key : mSpeakers.keySet()) {
            JBASpeaker speaker = mSpeakers.get(key);
            if (speaker != null) {
                speakersList.add(speaker);
            }
        }
        return speakersList;
    }

    /**
     * Stops each removed speaker's tunnel, then sends one REMOVED_ALL_DEVICE broadcast even if the
     * map was empty. No per-speaker SPEAKER_REMOVED is sent.
     */
    public synchronized void clearSpeakerList() {

        for (String key : mSpeakers.keySet()) {
            JBASpeaker jbaSpeaker = mSpeakers.remove(key);
            if (jbaSpeaker != null) {
                // stop tcp tunneling, if not null
                jbaSpeaker.stopTCPTunneling("clearSpeakerList");
            }
        }

        Intent intent = new Intent();
        intent.setAction("com.microchip.ja.android.speaker.REMOVED_ALL_DEVICE");
        sendBroadcast(intent);
    }

    //Removes the first speaker with the given MAC address
    public boolean removeSpeaker(String deviceMacID) {
        // On a MAC match it delegates to removeSpeaker(JBASpeaker), so tunnel stop, broadcast and
        // zone handling all follow that method. Returns false when no stored speaker matches.
        boolean status = false;

        for (String key : mSpeakers.keySet()) {

            JBASpeaker jbaSpeaker = mSpeakers.get(key);
            if (TextUtils.equals(deviceMacID, jbaSpeaker.getMacAddress()) ) {
                removeSpeaker(jbaSpeaker);
                status = true;
                break;
            }
        }

        return status;
    }


    /**
     * The key is the speaker UUID, since addSpeaker stores speakers under their UUID.
     */
    public JBASpeaker getSpeaker(String key) {
        if (mSpeakers == null) {
            return null;
        }
        return mSpeakers.get(key);
    }
}
