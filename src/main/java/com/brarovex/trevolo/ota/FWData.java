/*
 * Holds the hardware id, version and release time of one firmware entry. FWHandler takes hw and
 * ver from attributes of the FW element. A nested ver element replaces that version, and a
 * releasetime element sets the release time.
 */
package com.brarovex.trevolo.ota;

public class FWData {
    public static final String FIRMWARETAG = "FW";
    public static final String HARDWARETAG = "hw";
    /**
     * The same name is used both as an attribute and as an element, and the element's value wins
     * when both are present.
     */
    public static final String VERSIONTAG = "ver";
    public static final String RELEASETIMETAG = "releasetime";

    private String mHw;
    private String mVersion;
    private String mReleaseTime;

    public String getHw() {
        return mHw;
    }

    public void setHw(String hw) {
        this.mHw = hw;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getReleaseTime() {
        return mReleaseTime;
    }

    public void setReleaseTime(String mReleaseTime) {
        this.mReleaseTime = mReleaseTime;
    }

}
