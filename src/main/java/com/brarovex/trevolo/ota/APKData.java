/*
 * Holds the version and release time of one app build read from the update XML. The tag constants
 * name the elements that carry those values.
 */
package com.brarovex.trevolo.ota;

public class APKData {
    public static final String APKTAG = "apk";
    public static final String VERSIONTAG = "version";
    public static final String RELEASETIMETAG = "releasetime";

    private String mVersion;
    private String mReleaseTime;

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
