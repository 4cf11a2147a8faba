/*
 * Lazily built, process-wide holder. The first getInstance(Context) creates one Volley queue bound
 * to the application context, and later calls return the same object. The flags are volatile
 * fields, so a value written on one thread is seen by readers on another.
 */
package com.brarovex.trevolo.utility;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley request queue and the flags the screens and the tunnel threads share.
 */
public class MainSingleton {

    private static volatile MainSingleton mInstance;

    private final RequestQueue mRequestQueue;
    private volatile boolean mWaitForPlay;
    private volatile boolean mNeedUpdatePreset;
    private volatile boolean mAdjustingVolume;
    private volatile String mMediaSource;
    private volatile boolean mSpotifyLaunched;

    private MainSingleton(Context context) {
        // The application context keeps the queue from holding on to whichever Activity first
        // asked for the instance.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized makes concurrent first calls build a single instance.
     */
    public static synchronized MainSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MainSingleton(context);
        }
        return mInstance;
    }

    /**
     * Null until getInstance(Context) has made it.
     */
    public static MainSingleton getInstance() {
        return mInstance;
    }

    /**
     * Volley runs the request on its own threads and delivers the listeners' callbacks on the main
     * thread.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    public void setWaitForPlay(boolean waitForPlay) {
        mWaitForPlay = waitForPlay;
    }

    public boolean getWaitForPlay() {
        return mWaitForPlay;
    }

    public void setNeedUpdatePreset(boolean needUpdatePreset) {
        mNeedUpdatePreset = needUpdatePreset;
    }

    public boolean isNeedUpdatePreset() {
        return mNeedUpdatePreset;
    }

    public void setAdjustingVolume(boolean adjustingVolume) {
        mAdjustingVolume = adjustingVolume;
    }

    public boolean isAdjustingVolume() {
        return mAdjustingVolume;
    }

    public void setMediaSource(String mediaSource) {
        mMediaSource = mediaSource;
    }

    public String getMediaSource() {
        return mMediaSource;
    }

    public void setSpotifyLaunched(boolean spotifyLaunched) {
        mSpotifyLaunched = spotifyLaunched;
    }

    public boolean getSpotifyLaunched() {
        return mSpotifyLaunched;
    }
}
