package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.manager.JBAZoneManager;
import com.microchip.ja.android.models.JBASpeaker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The player's volume dialog: seek bar and mute icon, for one speaker and for a zone. */
public class VolumeTest extends SpeakerControlHarness {

    /** Opens the volume dialog from the player and waits for its rows. */
    private ListView openVolumeDialog(final int rows) throws Exception {
        main.findViewById(R.id.btn_volume).performClick();
        // dialog() is the latest alert dialog, here the volume dialog the button just opened.
        final ListView list = (ListView) dialog().findViewById(R.id.list_volume);
        await(rows + " volume rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == rows;
            }
        });
        return list;
    }

    /** Drags the seek bar of the row to this volume. */
    private static void drag(View row, int volume) {
        SeekBar bar = (SeekBar) row.findViewById(R.id.seek_volume);
        // The start and stop tracking calls wrap setProgress as a finger drag would; a listener
        // that sends the volume on stop tracking would see nothing from setProgress alone.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(volume);
        listener.onStopTrackingTouch(bar);
    }

    private void awaitVolume(final String ip, final int volume) throws Exception {
        await(ip + " at volume " + volume, new Callable<Boolean>() {
            public Boolean call() {
                return speaker(ip).volume == volume;
            }
        });
    }

    @Test
    public void volumeAndMuteOfOneSpeaker() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        playPreset(2, "Jazz", "Last Call");
        ListView list = openVolumeDialog(1);
        assertEquals(30, ((SeekBar) list.getChildAt(0).findViewById(R.id.seek_volume)).getProgress());

        drag(list.getChildAt(0), 55);
        awaitVolume(LIVING_ROOM, 55);

        // Mute sends 0 and swaps the icon; unmute must restore 55, the volume before muting.
        list.getChildAt(0).findViewById(R.id.btn_volume).performClick();
        awaitVolume(LIVING_ROOM, 0);
        awaitIcon(list.getChildAt(0), R.id.btn_volume, R.drawable.btn_dialog_volume_off);
        list.getChildAt(0).findViewById(R.id.btn_volume).performClick();
        awaitVolume(LIVING_ROOM, 55);
        awaitIcon(list.getChildAt(0), R.id.btn_volume, R.drawable.btn_dialog_volume_on);
    }

    /** The zone is made after the player opened and deleted while its volume dialog is open. */
    @Test
    public void zoneMadeAndDeletedAroundTheVolumeDialog() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        playPreset(2, "Jazz", "Last Call");
        final JBASpeaker master = JBASpeakerController.getInstance().getSpeaker(speaker(LIVING_ROOM).uuid);
        makeZone("Party");
        awaitZone(master, true);
        ListView list = openVolumeDialog(2);

        // Background threads would otherwise end on an exception without failing the test. The
        // list is synchronized because any thread may add to it.
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                thrown.add(e);
            }
        });
        try {
            JBAZoneManager.getInstance().deletZone(master.getUuid());
            awaitZone(master, false);
            // Row 1 is the Kitchen client, which is no longer in a zone when its bar is dragged.
            drag(list.getChildAt(1), 70);
            idle(1000);
        } finally {
            // The handler is restored even when an await fails, so later tests keep the normal
            // one.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with "[]" puts any thrown exceptions into the failure message.
        assertEquals("[]", thrown.toString());
    }

    private static void awaitZone(final JBASpeaker master, final boolean zone) throws Exception {
        await("zone " + zone, new Callable<Boolean>() {
            public Boolean call() {
                return (JBAZoneController.getInstance().getZone(master) != null) == zone;
            }
        });
    }

    @Test
    public void zoneVolumeOfMasterAndClientGoesThroughTheZoneService() throws Exception {
        startMain();
        makeZone("Party");
        await("zone listed", new Callable<Boolean>() {
            public Boolean call() {
                View row = row("treVolo Living Room");
                // The Living Room row must show the zone name "Party" before the test goes on.
                return row != null && shows(row, "Party") && row("treVolo Kitchen") != null;
            }
        });
        selectSpeaker("treVolo Living Room");
        playPreset(2, "Jazz", "Last Call");
        ListView list = openVolumeDialog(2);
        assertTrue(shows(list.getChildAt(1), "treVolo Kitchen"));

        drag(list.getChildAt(1), 60);
        awaitVolume(KITCHEN, 60);
        drag(list.getChildAt(0), 45);
        awaitVolume(LIVING_ROOM, 45);
        // Dragging the master's row leaves the client at 60, so each row sets only its own
        // speaker.
        assertEquals(60, speaker(KITCHEN).volume);

        list.getChildAt(1).findViewById(R.id.btn_volume).performClick();
        awaitVolume(KITCHEN, 0);
        awaitIcon(list.getChildAt(1), R.id.btn_volume, R.drawable.btn_dialog_volume_off);
        // Muting the client sets it to 0 while the master keeps 45.
        assertEquals(45, speaker(LIVING_ROOM).volume);
    }
}
