/*
 * Keeps one process-wide list of media servers. Each server is added only if no equal one is
 * already listed, and is removed only when present. Membership is decided by the server type's
 * equals method.
 */
package com.microchip.ja.android.controller;

import com.microchip.ja.android.models.JBAMediaServer;

import java.util.ArrayList;

public class JBAMediaServerController {

    public static final String TAG = JBAMediaServerController.class.getSimpleName();
    private static JBAMediaServerController INSTANCE = null;
    /**
     * Because contains is checked before add, equal servers never appear twice in this list.
     */
    private ArrayList<JBAMediaServer> mMediaServers = new ArrayList<>();

    public static synchronized JBAMediaServerController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JBAMediaServerController();
        }
        return INSTANCE;
    }

    public void addMediaServer(JBAMediaServer mediaServer) {
        if (mMediaServers.contains(mediaServer) == false) {
            mMediaServers.add(mediaServer);
        }
    }

    public void removeMediaServer(JBAMediaServer mediaServer) {
        if (mMediaServers.contains(mediaServer) == true) {
            mMediaServers.remove(mediaServer);
        }
    }
}
