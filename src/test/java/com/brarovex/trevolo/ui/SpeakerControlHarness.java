package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.manager.JBAZoneManager;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBAZoneInfo;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Playing presets, the player drawer, and what a stand-in speaker now holds. */
public abstract class SpeakerControlHarness extends AppHarness {

    protected static final String LIVING_ROOM = "127.0.0.2";
    protected static final String KITCHEN = "127.0.0.3";

    /**
     * Entry i belongs to preset i+1. TILES and TITLES must stay in the same order, since both are
     * read at preset - 1.
     */
    private static final int[] TILES = {R.id.preset1Layout, R.id.preset2Layout, R.id.preset3Layout,
            R.id.preset4Layout, R.id.preset5Layout, R.id.preset6Layout};
    private static final int[] TITLES = {R.id.preset1Text, R.id.preset2Text, R.id.preset3Text,
            R.id.preset4Text, R.id.preset5Text, R.id.preset6Text};

    /** Taps the My Channel tile of this preset (1-6) once it shows its title, and waits until the player shows the track. */
    protected void playPreset(final int preset, String title, String track) throws Exception {
        // The tile shows "<preset>. <title>". For example, preset 2 with "Jazz" waits for "2.
        // Jazz".
        final String tile = preset + ". " + title;
        await("My Channel tile " + tile, new Callable<Boolean>() {
            public Boolean call() {
                // A preset outside 1-6 throws ArrayIndexOutOfBoundsException here instead of
                // failing an assertion.
                return text(TITLES[preset - 1]).equals(tile);
            }
        });
        // Tapped only after the title matches, so the tile is known to hold this preset.
        main.findViewById(TILES[preset - 1]).performClick();
        awaitPlayer(track);
    }

    /** Makes a zone of Living Room (master) and Kitchen as the app's zone manager does. */
    protected void makeZone(String name) {
        JBASpeakerController speakers = JBASpeakerController.getInstance();
        JBAZoneInfo zone = new JBAZoneInfo();
        zone.setZoneName(name);
        // A growable ArrayList, because Arrays.asList alone is fixed-size. Living Room comes first
        // as the master.
        zone.setSpeakerList(new ArrayList<JBASpeaker>(Arrays.asList(speakers.getSpeaker(speaker(LIVING_ROOM).uuid),
                speakers.getSpeaker(speaker(KITCHEN).uuid))));
        // Any entry in createZone's result fails the test; only an empty result counts as success.
        assertTrue(JBAZoneManager.getInstance().createZone(zone).isEmpty());
    }

    /** Back on the player, then waits until it is closed over My Channel. */
    protected void closePlayer() throws Exception {
        main.onBackPressed();
        await("player closed", new Callable<Boolean>() {
            public Boolean call() {
                // A closed drawer is not enough: the wait also needs the preset layout shown, so
                // it ends on My Channel.
                return !playerOpen() && main.findViewById(R.id.preset_layout).isShown();
            }
        });
    }

    protected boolean playerOpen() {
        return ((SlidingDrawer) main.findViewById(R.id.player_drawer)).isOpened();
    }

    /** The drawable resource an image view shows. */
    protected static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Waits until the image view with this id under the view shows the icon. */
    protected static void awaitIcon(final View parent, final int id, final int icon) throws Exception {
        await("icon " + icon, new Callable<Boolean>() {
            public Boolean call() {
                return icon((ImageView) parent.findViewById(id)) == icon;
            }
        });
    }

    protected static AlertDialog dialog() {
        // Robolectric returns null when no alert dialog has been created, and the dialog may
        // already be dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A field of the stand-in speaker at this address (state 0 stopped/1 playing/2 paused, shuffle, ...). */
    protected Object speakerField(String ip, String name) throws Exception {
        Field f = speaker(ip).getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(speaker(ip));
    }

    /** The name of what the stand-in speaker plays, or null. */
    protected String nowPlaying(String ip) throws Exception {
        // getDeclaredMethod finds only methods declared on that exact class, not inherited ones.
        Method current = speaker(ip).getClass().getDeclaredMethod("current");
        current.setAccessible(true);
        return name(current.invoke(speaker(ip)));
    }

    /** The name of what the stand-in speaker holds as this preset (1-6), or null. */
    protected String presetOf(String ip, int preset) throws Exception {
        // presets must be an Object array. Preset 1 is element 0, and an empty slot gives null.
        return name(((Object[]) speakerField(ip, "presets"))[preset - 1]);
    }

    /** The names of the stand-in speaker's radio favourites. */
    protected String favorites(String ip) throws Exception {
        Object node = speakerField(ip, "favorites");
        // The favourites node keeps its entries in the List field "children". The result follows
        // that list's order.
        Field children = node.getClass().getDeclaredField("children");
        children.setAccessible(true);
        List<String> names = new ArrayList<String>();
        for (Object child : (List<?>) children.get(node)) {
            names.add(name(child));
        }
        // List.toString gives, for example, "[Jazz FM, Rock]", and "[]" when there are none.
        return names.toString();
    }

    /**
     * A null node gives null instead of an exception, covering an empty preset or nothing playing.
     */
    private static String name(Object node) throws Exception {
        if (node == null) {
            return null;
        }
        Field f = node.getClass().getDeclaredField("name");
        f.setAccessible(true);
        return (String) f.get(node);
    }
}
