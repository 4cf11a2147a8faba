/*
 * MediaDevice subtype whose only constructor takes no arguments and relies on MediaDevice's
 * no-argument constructor.
 */
package com.microchip.ja.android.models;

import com.microchip.ja.android.media.MediaDevice;

public class JBAMediaDevice extends MediaDevice {

	public JBAMediaDevice() {


	}

}
