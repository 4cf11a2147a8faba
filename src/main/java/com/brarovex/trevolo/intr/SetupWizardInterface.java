package com.brarovex.trevolo.intr;

/**
 * Reports whether the device setup has finished.
 */
public interface SetupWizardInterface {
    /**
     * It's used for notifying user setup is completed.
     */
    void notifyCompleted();

    /**
     * It's used for notifying user setup is still incomplete.
     */
    void notifyIncomplete();
}
