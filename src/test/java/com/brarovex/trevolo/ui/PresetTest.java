/*
 * Drives the app's real screens under Robolectric against the harness's speakers. Each test checks
 * the outcome on the speaker side through the harness (presetOf, speakerField, nowPlaying), not
 * only on screen. The private helpers chain together in a fixed order: openUsb waits for My
 * Channel before opening the drive, longPress acts on that list, and pickChannel and awaitToast
 * handle the channel picker and the toast that follow. Every wait goes through await with a
 * description and a condition, so a slow screen delays the test rather than failing it outright.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Presets: played from My Channel, set from a browser and from the player, cleared, refused. */
public class PresetTest extends SpeakerControlHarness {

    /**
     * Opens the speaker's USB drive from the navigation drawer once My Channel has its presets (the
     * speaker's protocol version, which a preset command needs, is known by then) and waits for its list.
     */
    private ListView openUsb() throws Exception {
        await("presets shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Jazz FM");
            }
        });
        main.findViewById(R.id.usb_layout).performClick();
        // The list view can be missing or empty while the browse fragment is still loading, so all
        // three checks are needed before longPress can find a row among the children.
        await("USB list", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.list_media_browse);
                return list != null && list.isShown() && list.getChildCount() > 0;
            }
        });
        // Looks the list up again rather than reusing the one inside the callable, which is local
        // to that check.
        return (ListView) main.findViewById(R.id.list_media_browse);
    }

    /** Long-presses the row that shows this name. */
    private static void longPress(ListView list, String name) {
        // Only the rows currently laid out are searched, so a name scrolled out of view counts as
        // not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                // Child indexes count from the first visible row. For example, with row 2 first on
                // screen, child 1 is adapter position 3.
                int position = list.getFirstVisiblePosition() + i;
                // Calls the long-click listener directly with the same value as position and id,
                // which is how a tap on that row reaches the app.
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, position);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Picks this channel (1-6) in the channel picker. */
    private void pickChannel(int channel) throws Exception {
        final ListView channels = (ListView) dialog().findViewById(R.id.list_addpreset);
        await("channel picker", new Callable<Boolean>() {
            public Boolean call() {
                // The picker holds exactly one row per channel, so six children means every row is
                // laid out and the index below is valid.
                return channels.getChildCount() == 6;
            }
        });
        // Channel numbers start at 1 and rows at 0. Channel 4 becomes index 3, used as child,
        // position and id.
        channels.performItemClick(channels.getChildAt(channel - 1), channel - 1, channel - 1);
    }

    private void awaitToast(final int text) throws Exception {
        await("toast " + main.getString(text), new Callable<Boolean>() {
            public Boolean call() {
                // Compares against the latest toast only, so an earlier toast with the same text
                // does not satisfy the wait.
                return main.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void myChannelTilePlaysThePreset() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        playPreset(3, "Morning Blue", "Morning Blue");
        assertEquals("Morning Blue", nowPlaying(LIVING_ROOM));
        // Checks raw values the speaker recorded after the preset was played, not what the screen
        // shows.
        assertEquals(4, speakerField(LIVING_ROOM, "source"));
        assertEquals(1, speakerField(LIVING_ROOM, "state"));
    }

    @Test
    public void presetSetFromABrowsedFolder() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        longPress(openUsb(), "Rock");
        pickChannel(4);
        awaitToast(R.string.preset_folder);
        assertEquals("Rock", presetOf(LIVING_ROOM, 4));
    }

    @Test
    public void presetSetFromThePlayer() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        playPreset(2, "Jazz", "Last Call");
        main.findViewById(R.id.btn_add_channel).performClick();
        pickChannel(5);
        awaitToast(R.string.preset_song);
        assertEquals("Last Call", presetOf(LIVING_ROOM, 5));
    }

    @Test
    public void speakerInfoClearsAllPresets() throws Exception {
        startMain();
        row("treVolo Living Room").findViewById(R.id.info_icon).performClick();
        await("speaker info", new Callable<Boolean>() {
            public Boolean call() {
                // Until the info page is shown the clear button is absent, so the icon is tapped
                // again on each poll until the page opens.
                if (main.findViewById(R.id.clear_channel_button) == null) {
                    row("treVolo Living Room").findViewById(R.id.info_icon).performClick();
                    return false;
                }
                return main.findViewById(R.id.clear_channel_button).isShown();
            }
        });
        main.findViewById(R.id.clear_channel_button).performClick();
        AlertDialog confirm = dialog();
        // The confirmation names the speaker, which shows the dialog belongs to the row that was
        // tapped.
        assertEquals("Clear all presets of treVolo Living Room?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("presets cleared", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Checks only the first three channels, which covers the ones the fixture had set.
                return presetOf(LIVING_ROOM, 1) == null && presetOf(LIVING_ROOM, 2) == null
                        && presetOf(LIVING_ROOM, 3) == null;
            }
        });
        // Goes back to the speaker list and selects the speaker again so My Channel reloads its
        // tiles from the speaker.
        main.onBackPressed();
        selectSpeaker("treVolo Living Room");
        await("empty tiles", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Not set") && text(R.id.preset3Text).equals("3. Not set");
            }
        });
    }

    @Test
    public void presetTheSpeakerRefusesShowsItsError() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        ListView usb = openUsb();
        // Another phone opens the radio on the speaker, so the USB list here is out of date.
        try (Socket other = new Socket()) {
            // Without the 10 s read timeout, a speaker that never answers would block the test
            // forever. With it, a silent speaker raises an exception and fails the test instead.
            other.setSoTimeout(10000);
            // Binding to its own loopback address makes the speaker see a client separate from the
            // app.
            other.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.50"), 0));
            other.connect(new InetSocketAddress(LIVING_ROOM, 10100));
            DataOutputStream out = new DataOutputStream(other.getOutputStream());
            out.writeInt(154);
            out.writeInt(3);
            out.writeInt(30);
            // Waits for a byte of reply so the speaker has handled the command before the stale
            // row is long-pressed.
            other.getInputStream().read();
        }
        longPress(usb, "Rock");
        pickChannel(4);
        await("refusal shown", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog refusal = dialog();
                // Both the dialog and its message can still be null while the refusal is on its
                // way, hence the checks before comparing.
                return refusal != null && refusal.isShowing() && shadowOf(refusal).getMessage() != null
                        && main.getString(R.string.mych_set_source_err).equals(shadowOf(refusal).getMessage().toString());
            }
        });
        // The refused preset leaves channel 4 unset on the speaker.
        assertNull(presetOf(LIVING_ROOM, 4));
    }
}
