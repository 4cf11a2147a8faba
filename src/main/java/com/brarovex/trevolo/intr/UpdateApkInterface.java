package com.brarovex.trevolo.intr;

/**
 * Interface for notify apk is updated.
 */

public interface UpdateApkInterface {

    /*
     * Notify apk is updated.
     */
    void onApkUpdated();
}
