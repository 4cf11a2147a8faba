package com.brarovex.trevolo.intr;

/**
 * Receives the latest version found by GetVersionTask.
 */
public interface GetVersionInterface {

    /**
     * On get version success
     * @param version   software/firmware version
     */
    void getVersion(String version);
}
