/*
 * Checks that MyChannelFragment asks for an app update only when the speaker's communication
 * protocol version is newer. The fragment is hosted in a bare FragmentActivity with a speaker
 * built on an address where nothing listens. The test then feeds BUSEVENT_COMM_VER events straight
 * to onEvent and reads the latest alert dialog after each one.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.MainSingleton;
import com.microchip.ja.android.media.MediaDevice;
import com.microchip.ja.android.models.JBASpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyChannelProtocolGateTest {

    private static MessageEvent commVer(String version) {
        MessageEvent event = new MessageEvent("BUSEVENT_COMM_VER");
        event.setExtraStringData(version);
        return event;
    }

    @Test
    public void onlyANewerSpeakerProtocolForcesTheAppUpdate() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity activity = controller.get();
        // MainSingleton is set up with the activity before the fragment is created and attached.
        MainSingleton.getInstance(activity);
        // No speaker listens on this address, so the preset request that follows fails quietly.
        JBASpeaker speaker = new JBASpeaker(new MediaDevice("uuid-a", "treVolo A", "127.0.0.99", "00:1E:C0:00:00:01", 104));
        MyChannelFragment fragment = MyChannelFragment.newInstance();
        fragment.setSpeaker(speaker);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "mychannel").commit();
        // Running the pending transaction attaches the fragment right away, so onEvent is called
        // on an attached fragment.
        activity.getSupportFragmentManager().executePendingTransactions();

        // Version 0.0.4 raises no dialog, yet 0.0.10 does, so the parts are compared as numbers.
        // Compared as text, "0.0.10" would sort before "0.0.4".
        fragment.onEvent(commVer("0.0.4"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Ends the speaker's preset tunnelling before the next event is fed.
        speaker.stopPresetTCPTunneling("test");

        fragment.onEvent(commVer("0.0.10"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.need_update_app), shadowOf(dialog).getMessage().toString());
        controller.destroy();
    }
}
