package com.brarovex.trevolo.eventbus;

import android.os.Bundle;

/**
 * Event bus call back event
 */
public class MessageEvent {

    /**
     * Event name that subscribers match on; it is fixed at construction, while the extras can be
     * set later.
     */
    private final String message;
    private int intData;
    private String stringData;
    /**
     * An extra that is never set keeps its default: 0, null or false.
     */
    private boolean booleanData = false;
    private Bundle bundleData;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessageEvent() {
        return message;
    }

    /**
     * It's used for passing integer data to the caller.
     * @param data  the extra integer data
     */
    public void setExtraIntData(int data) {
        intData = data;
    }

    public int getExtraIntData() {
        return intData;
    }

    /**
     * It's used for passing String data to the caller.
     * @param data  the extra String data
     */
    public void setExtraStringData(String data) {
        stringData = data;
    }

    public String getExtraStringData() {
        return stringData;
    }

    /**
     * It's used for passing boolean data to the caller.
     * @param data  the extra boolean data
     */
    public void setExtraBooleanData(boolean data) {
        booleanData = data;
    }

    public boolean getExtraBooleanData() {
        return booleanData;
    }

    /**
     * It's used for passing bundle data to the caller.
     * @param bundle    the extra bundle data
     */
    public void setExtraBundleData(Bundle bundle) {
        bundleData = bundle;
    }

    public Bundle getExtraBundleData() { return bundleData; }
}
