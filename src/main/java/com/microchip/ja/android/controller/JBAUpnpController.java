/*
 * Defines only a TAG constant taken from the class's simple name.
 */
package com.microchip.ja.android.controller;

public class JBAUpnpController {

    public static final String TAG = JBAUpnpController.class.getSimpleName();

}
