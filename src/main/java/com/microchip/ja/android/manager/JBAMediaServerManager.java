/*
 * Lazily created singleton that receives media server add and remove events from the UPnP layer,
 * wraps each device as a JBAMediaServer and forwards it to the shared server controller. The
 * constructor captures the controller singleton once, so getInstance must be reached after the
 * controller exists.
 */
package com.microchip.ja.android.manager;

import com.brarovex.trevolo.ui.TreVoloMainActivity;
import com.microchip.ja.android.controller.JBAMediaServerController;
import com.microchip.ja.android.media.MediaDevice;
import com.microchip.ja.android.models.JBAMediaServer;

public class JBAMediaServerManager implements JBAUpnpManager.IntrMediaServerListener {

	private static JBAMediaServerManager INSTANCE = null;
	public static final String TAG = JBAMediaServerManager.class
			.getSimpleName();
	private JBAMediaServerController mServerController;

	/**
	 * The activity argument is not used; only the controller is kept.
	 */
	public JBAMediaServerManager(TreVoloMainActivity app) {
		mServerController = JBAMediaServerController.getInstance();
	}

	public static JBAMediaServerManager getInstance() {

		if (null == INSTANCE) {
			INSTANCE = new JBAMediaServerManager(TreVoloMainActivity.getInstance());
		}
		return INSTANCE;
	}

	@Override
	public void onMediaServerAdded(MediaDevice mediaDevice) {

		JBAMediaServer mediaServer = new JBAMediaServer(mediaDevice);
		mServerController.addMediaServer(mediaServer);
	}

	@Override
	public void onMediaServerRemoved(MediaDevice mediaDevice) {
		// A new wrapper is built from the device rather than looking up a stored one, and that
		// wrapper is what is handed to removal.
		JBAMediaServer mediaServer = new JBAMediaServer(mediaDevice);
		mServerController.removeMediaServer(mediaServer);
	}

}
