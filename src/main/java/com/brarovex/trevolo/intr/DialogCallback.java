package com.brarovex.trevolo.intr;

/**
 * Receives the result of a two-button dialog.
 */
public interface DialogCallback {

    /**
     * It's called when the positive button of dialog is clicked
     */
    void positiveCallback();

    /**
     * It's called when the negative button of dialog is clicked
     */
    void negativeCallback();
}
