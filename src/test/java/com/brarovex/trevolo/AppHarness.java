package com.brarovex.trevolo;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brarovex.trevolo.ui.TreVoloMainActivity;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.manager.JBAUpnpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.Speaker;
import standin.StandIn;

/**
 * Starts the stand-ins from stubs/ and the app as its launcher does, and waits while the app's
 * threads and the stand-ins talk.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected StandIn standIn;
    protected ActivityController<TreVoloMainActivity> controller;
    protected TreVoloMainActivity main;

    @Before
    public void startStandIns() throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        standIn = StandIn.start(new File("stubs/speaker/content"));
    }

    @After
    public void stopAll() {
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            standIn.stop();
        }
    }

    /** The stand-in speaker at this loopback address (127.0.0.2 Living Room, .3 Kitchen, .9 not set up). */
    protected Speaker speaker(String ip) {
        return standIn.speaker(ip);
    }

    /**
     * Puts songs with these titles (artist Quartet, album Days, genre Jazz) in the phone's
     * MediaStore, which UPnP's start scans for the app's local media server, and writes their files.
     */
    protected static void addSongs(String... titles) throws IOException {
        // Robolectric's MediaStore keeps these rows in memory for the current test only.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, "Quartet");
            values.put(MediaStore.Audio.Media.ALBUM, "Days");
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            // Robolectric's MediaStore answers a song's genres with its own rows, so they carry the genre's name.
            values.put(MediaStore.Audio.Genres.NAME, "Jazz");
            // The MediaStore names the song's file, which is then written.
            Cursor row = resolver.query(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values),
                    new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
            // Insert returned this row's URI, so the query holds exactly one row whose DATA column
            // is the file path.
            row.moveToFirst();
            File song = new File(row.getString(0));
            row.close();
            // The folder the MediaStore picked may not exist yet.
            song.getParentFile().mkdirs();
            // The file need only exist; its few bytes are a marker per title, not audio.
            Files.write(song.toPath(), ("ID3 " + title).getBytes("UTF-8"));
        }
    }

    /** Starts TreVoloMainActivity past its first launch and waits until both speakers are listed. */
    protected TreVoloMainActivity startMain() throws Exception {
        // Skips the welcome screen that StartApp walks through, so the main list is on screen at
        // once.
        TreVoloUtility.setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        controller = Robolectric.buildActivity(TreVoloMainActivity.class).setup();
        main = controller.get();
        final ListView list = (ListView) main.findViewById(R.id.list_speakers);
        // The count must be exactly 2; a longer list keeps waiting until the 20 s timeout.
        await("both speakers listed", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        return main;
    }

    /**
     * Taps the speaker row with this name while no search is rebuilding the list (the app ignores
     * the tap then), again if the tap only started the speaker's tunnel, and waits for the app's
     * My Channel page.
     */
    protected void selectSpeaker(final String name) throws Exception {
        await("My Channel of " + name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The row is looked up again below because the list can rebuild between the two
                // calls.
                if (row(name) != null && !JBAUpnpManager.getInstance().isRefreshing()) {
                    row(name).findViewById(R.id.speakerInfoLayout).performClick();
                    // Each tap gets up to 60 × 50 ms = 3 s before await taps again. The whole wait
                    // can overrun await's 20 s by one such round.
                    for (int i = 0; i < 60 && !myChannelShown(); i++) {
                        idle(50);
                    }
                }
                return myChannelShown();
            }
        });
    }

    private boolean myChannelShown() {
        View preset = main.findViewById(R.id.preset_layout);
        // isShown is true only when the view and all its ancestors are visible.
        return preset != null && preset.isShown();
    }

    /** The speaker list's row that shows this name, or null. */
    protected View row(String name) {
        ListView list = (ListView) main.findViewById(R.id.list_speakers);
        // Only rows laid out on screen are children, so a row scrolled out of view is not found.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.txt_speaker_name);
            // contentEquals also matches styled text, where equals on the CharSequence could fail.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text of the TextView with this id in the main activity. */
    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** True when a shown TextView under this view holds the text. */
    protected static boolean shows(View view, String text) {
        // A hidden view hides its whole subtree, so the search stops here.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper for this long while the app's threads work. */
    protected static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each 50 ms idle, and the deadline only after a failed
        // check, so a condition true at once costs no time.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Waits until the player drawer is open and shows this track. */
    protected void awaitPlayer(final String track) throws Exception {
        await("player showing " + track, new Callable<Boolean>() {
            public Boolean call() {
                // An open drawer still showing the previous track keeps the wait going.
                return ((SlidingDrawer) main.findViewById(R.id.player_drawer)).isOpened()
                        && track.equals(text(R.id.txt_track_name));
            }
        });
    }

    /** Waits for a shown dialog that holds this text, and returns it. */
    protected static Dialog awaitDialog(final String text) throws Exception {
        await("dialog \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return dialog(text) != null;
            }
        });
        return dialog(text);
    }

    /** The shown dialog that holds this text, or null. */
    protected static Dialog dialog(String text) {
        // getShownDialogs keeps dialogs that were dismissed since, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of an alert dialog; its click runs on the main looper. */
    protected static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // AlertDialog posts the button listener and its dismissal to the main looper; without this
        // the dialog would still show.
        ShadowLooper.idleMainLooper();
    }
}
