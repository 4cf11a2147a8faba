/*
 * Checks USB browsing from the player drawer. The Kitchen speaker shows no USB entry and the
 * Living Room speaker does. Its USB folders and files are listed, a folder is entered, and a track
 * in it is played. Backing out to the folder and to the level above, awaitPlayingMark requires the
 * rows to match exactly and the running playing mark to appear only on the playing track, and
 * above it only on its folder.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brarovex.trevolo.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class USBBrowseTest extends BrowseSteps {

    @Test
    public void theSpeakerWithUSBBrowsesItsFoldersAndPlaysATrack() throws Exception {
        startMain();
        open("treVolo Kitchen", "1. World News Now");
        // The Kitchen speaker is expected to have no USB, so its USB drawer entry is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.usb_layout).getVisibility());

        main.findViewById(R.id.speaker_layout).performClick();
        await("speaker list", new Callable<Boolean>() {
            public Boolean call() {
                return row("treVolo Living Room") != null;
            }
        });
        open("treVolo Living Room", "1. Jazz FM");
        assertEquals(View.VISIBLE, main.findViewById(R.id.usb_layout).getVisibility());
        drawer(R.id.usb_layout, "USB");
        awaitList(R.id.list_media_browse, "Jazz", "Party Mix", "Rock", "cover.png", "Intro");
        tap(R.id.list_media_browse, "Jazz");
        awaitList(R.id.list_media_browse, "Last Call", "Morning Blue", "Slow Walk");
        assertEquals("Jazz", text(R.id.title_text));
        tap(R.id.list_media_browse, "Morning Blue");
        awaitPlayer("Morning Blue");

        // Back in the folder and above it, only the row of what plays shows the running mark.
        main.onBackPressed();
        awaitPlayingMark("Morning Blue", "Last Call", "Morning Blue", "Slow Walk");
        main.onBackPressed();
        awaitPlayingMark("Jazz", "Jazz", "Party Mix", "Rock", "cover.png", "Intro");
    }

    private void awaitPlayingMark(final String playing, final String... rows) throws Exception {
        await(playing + " marked playing", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.list_media_browse);
                boolean marked = shown(R.id.list_media_browse).equals(Arrays.asList(rows));
                // The loop stops at the first mismatch. Rows are matched to list children by
                // position, so the check assumes every row is a visible child, which the short
                // lists here allow.
                for (int i = 0; marked && i < list.getChildCount(); i++) {
                    ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.browseditem_playing_icon);
                    // The mark counts as shown only if the icon is visible and its animation runs;
                    // this must be true just for the playing row. Example: in "Jazz", index 1
                    // "Morning Blue" needs true and indexes 0 and 2 need false.
                    marked = (icon.isShown() && ((AnimationDrawable) icon.getDrawable()).isRunning()) == rows[i].equals(playing);
                }
                return marked;
            }
        });
    }
}
