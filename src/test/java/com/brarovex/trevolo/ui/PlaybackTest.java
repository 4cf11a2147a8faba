/*
 * Checks playback controls in three places: the Living Room row in the speaker list, the play
 * panel at the bottom of the main screen and the full player. Each control is checked twice, by
 * the icon or text the app shows and by the speaker's own fields, read through speakerField,
 * nowPlaying and favorites. rowPlaying plays a preset, closes the player and opens the speaker
 * list, then waits until the row shows the track and no search is running. Radio presets get only
 * Stop, while file tracks get the full controls.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.manager.JBAUpnpManager;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Playback from a speaker-list row, the main screen's play panel and the player. */
public class PlaybackTest extends SpeakerControlHarness {

    private static final String LR = "treVolo Living Room";

    /**
     * Looks for the text only inside parent, because the list row, the play panel and the player
     * reuse the same view ids.
     */
    private void awaitText(final View parent, final int id, final String text) throws Exception {
        await(text, new Callable<Boolean>() {
            public Boolean call() {
                return shows(parent.findViewById(id), text);
            }
        });
    }

    /** Plays the preset, closes the player and opens the speaker list until Living Room's row shows the track. */
    private View rowPlaying(int preset, String title, final String track) throws Exception {
        selectSpeaker(LR);
        playPreset(preset, title, track);
        closePlayer();
        main.findViewById(R.id.speaker_layout).performClick();
        await("row playing " + track, new Callable<Boolean>() {
            public Boolean call() {
                View row = row(LR);
                // Row buttons are ignored while a search runs.
                return row != null && shows(row.findViewById(R.id.playpanel_track_text), track)
                        && !JBAUpnpManager.getInstance().isRefreshing();
            }
        });
        // Each use calls row(LR) again instead of keeping one View, so a rebuilt row is still
        // found.
        return row(LR);
    }

    @Test
    public void speakerListRowControlsItsSpeaker() throws Exception {
        startMain();
        View row = rowPlaying(2, "Jazz", "Last Call");
        assertTrue(row.findViewById(R.id.playpanel_prev_button).isShown());
        // Preset 2 plays a file track, so the row shows Prev and no Stop.
        assertFalse(row.findViewById(R.id.playpanel_stop_button).isShown());

        row.findViewById(R.id.playpanel_play_button).performClick();
        awaitIcon(row(LR), R.id.playpanel_play_button, R.drawable.btn_playpanel_play);
        assertEquals(2, speakerField(LIVING_ROOM, "state"));
        row(LR).findViewById(R.id.playpanel_next_button).performClick();
        // Next moves from Last Call to Morning Blue and Prev moves back, and the speaker's
        // now-playing confirms each step.
        awaitText(row(LR), R.id.playpanel_track_text, "Morning Blue");
        assertEquals("Morning Blue", nowPlaying(LIVING_ROOM));
        row(LR).findViewById(R.id.playpanel_prev_button).performClick();
        awaitText(row(LR), R.id.playpanel_track_text, "Last Call");
        assertEquals("Last Call", nowPlaying(LIVING_ROOM));

        // A radio station: the row shows only Stop.
        row = rowPlaying(1, "Jazz FM", "Jazz FM");
        assertFalse(row.findViewById(R.id.playpanel_play_button).isShown());
        row.findViewById(R.id.playpanel_stop_button).performClick();
        await("row stopped", new Callable<Boolean>() {
            public Boolean call() {
                return !row(LR).findViewById(R.id.playpanel_layout).isShown();
            }
        });
        assertEquals(0, speakerField(LIVING_ROOM, "state"));
    }

    @Test
    public void playPanelControlsTheSelectedSpeakerAndOpensThePlayer() throws Exception {
        startMain();
        selectSpeaker(LR);
        playPreset(2, "Jazz", "Last Call");
        closePlayer();
        View panel = main.findViewById(R.id.player_handle);
        // The panel shows the title and artist of the track the closed player was showing.
        assertEquals("Last Call", text(R.id.playpanel_track_text));
        assertEquals("Nora Vance", text(R.id.playpanel_artist_text));

        panel.findViewById(R.id.playpanel_play_button).performClick();
        awaitIcon(panel, R.id.playpanel_play_button, R.drawable.btn_playpanel_play);
        assertEquals(2, speakerField(LIVING_ROOM, "state"));

        panel.findViewById(R.id.playpanel_next_button).performClick();
        awaitText(panel, R.id.playpanel_track_text, "Morning Blue");
        assertEquals("Morning Blue", nowPlaying(LIVING_ROOM));
        panel.findViewById(R.id.playpanel_prev_button).performClick();
        awaitText(panel, R.id.playpanel_track_text, "Last Call");

        // Tapping the panel itself, not one of its buttons, opens the player.
        panel.performClick();
        awaitPlayer("Last Call");
    }

    /** A track rendered for another phone (source -3) whose folder path has no '/'. */
    @Test
    public void playerShowsARenderedTrackAndItsSource() throws Exception {
        startMain();
        selectSpeaker(LR);
        // The player opens on its own for the track the speaker reports, without any tap in the
        // app.
        speaker(LIVING_ROOM).render("Intro");
        awaitPlayer("Intro");
        awaitText(main.findViewById(R.id.player_screen), R.id.control_hint_text, main.getString(R.string.control_hint));
        assertEquals("USB", text(R.id.player_media_source));
    }

    @Test
    public void statusUpdateReadTogetherWithAViewIsShown() throws Exception {
        startMain();
        selectSpeaker(LR);
        playPreset(2, "Jazz", "Last Call");
        closePlayer();
        // The update for Next reaches the app in one read with the USB view that follows it.
        speaker(LIVING_ROOM).joinNext = true;
        main.findViewById(R.id.player_handle).findViewById(R.id.playpanel_next_button).performClick();
        await("next track", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Morning Blue".equals(nowPlaying(LIVING_ROOM));
            }
        });
        // Opening USB right after the joined read, the panel must still show Morning Blue, so the
        // status update in that read was not dropped.
        main.findViewById(R.id.usb_layout).performClick();
        await("USB list", new Callable<Boolean>() {
            public Boolean call() {
                View list = main.findViewById(R.id.list_media_browse);
                return list != null && list.isShown();
            }
        });
        awaitText(main.findViewById(R.id.player_handle), R.id.playpanel_track_text, "Morning Blue");
    }

    @Test
    public void playerButtonsControlTheSpeaker() throws Exception {
        startMain();
        selectSpeaker(LR);
        playPreset(2, "Jazz", "Last Call");
        View player = main.findViewById(R.id.player_screen);
        assertEquals("Nora Vance", text(R.id.txt_artist_name));

        main.findViewById(R.id.btn_play).performClick();
        // Both the icon after each press and the speaker's state field are checked, so a change on
        // screen without the matching command fails the test.
        awaitIcon(player, R.id.btn_play, R.drawable.btn_player_play);
        assertEquals(2, speakerField(LIVING_ROOM, "state"));
        main.findViewById(R.id.btn_play).performClick();
        awaitIcon(player, R.id.btn_play, R.drawable.btn_player_pause);
        assertEquals(1, speakerField(LIVING_ROOM, "state"));

        main.findViewById(R.id.btn_next).performClick();
        awaitPlayer("Morning Blue");
        main.findViewById(R.id.btn_prev).performClick();
        awaitPlayer("Last Call");
        assertEquals("Last Call", nowPlaying(LIVING_ROOM));

        SeekBar seek = (SeekBar) main.findViewById(R.id.seek_track);
        // The test ends the drag by calling the listener's onStopTrackingTouch, as a user's
        // release would. Progress 150 shows as 02:30 (2 × 60 + 30) and reaches the speaker as
        // offset 150.
        seek.setProgress(150);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        awaitText(player, R.id.currentSeekBarValue, "02:30");
        assertEquals(150, speakerField(LIVING_ROOM, "offset"));

        main.findViewById(R.id.btn_shuffle).performClick();
        awaitIcon(player, R.id.btn_shuffle, R.drawable.btn_player_shuffle_on);
        assertEquals(true, speakerField(LIVING_ROOM, "shuffle"));
        main.findViewById(R.id.btn_repeat).performClick();
        awaitIcon(player, R.id.btn_repeat, R.drawable.btn_player_repeat_once);
        assertEquals(1, speakerField(LIVING_ROOM, "repeat"));

        // A radio station: Stop and the favourite star instead of the control bar.
        closePlayer();
        playPreset(1, "Jazz FM", "Jazz FM");
        assertTrue(main.findViewById(R.id.btn_stop).isShown());
        assertFalse(main.findViewById(R.id.controlbar).isShown());
        // The favourite tap is checked both by the swapped icon and by the speaker's favourites,
        // which then print as [Classic Rock 101].
        awaitIcon(player, R.id.favorite_button, R.drawable.btn_playpanel_favorite_big);
        main.findViewById(R.id.favorite_button).performClick();
        awaitIcon(player, R.id.favorite_button, R.drawable.btn_playpanel_unfavorite_big);
        assertEquals("[Classic Rock 101]", favorites(LIVING_ROOM));
        main.findViewById(R.id.btn_stop).performClick();
        awaitIcon(player, R.id.btn_stop, R.drawable.btn_player_play);
        assertEquals(0, speakerField(LIVING_ROOM, "state"));
    }
}
