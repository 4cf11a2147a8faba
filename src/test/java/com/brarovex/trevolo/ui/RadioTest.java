/*
 * Exercises the Internet Radio screen: genre browsing down to playback, favourites, search
 * (including Cyrillic and a failed request), and leaving and returning to the app. Internet loss
 * is produced by pointing the harness's cloud directory at an empty folder, to which the app
 * responds with its no-internet dialog. A failed search is produced by stopping one of the
 * harness's HTTP servers. Every test starts through openRadio, or repeats its first steps, so the
 * four genres are listed before anything else is done.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.concurrent.Callable;

public class RadioTest extends BrowseSteps {

    /**
     * JUnit creates a fresh empty folder for each test and removes it afterwards, so tests never
     * share it.
     */
    @Rule
    public TemporaryFolder emptyCloud = new TemporaryFolder();

    /** Opens Radio right after the speaker, before its presets have come. */
    private void openRadio() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        drawer(R.id.radio_layout, "Radio");
        // Returning only once all four genres are listed means the internet check has passed and
        // the list has loaded.
        awaitList(R.id.list_media_browse, "Jazz", "Rock", "News", "Classical");
    }

    @Test
    public void radioOpensAfterTheInternetCheckAndPlaysAStationOfAGenre() throws Exception {
        openRadio();
        assertEquals("Internet Radio", text(R.id.txt_folder_path));
        tap(R.id.list_media_browse, "Jazz");
        awaitList(R.id.list_media_browse, "Jazz FM", "Smooth Jazz 24");
        assertEquals("Jazz", text(R.id.txt_folder_path));
        tap(R.id.list_media_browse, "Smooth Jazz 24");
        awaitPlayer("Smooth Jazz 24");
    }

    /** While the app is away the speaker keeps none of the radio pages; back, they follow it again. */
    @Test
    public void radioPagesLeaveTheSpeakerWhileTheAppIsAway() throws Exception {
        openRadio();
        // Stopping the activity should unregister the radio pages. The loop checks that none of
        // the notifiers the speaker's controller holds is one of them.
        controller.pause().stop();
        for (IntrDataChangeNotifier n : JBASpeakerController.getInstance().getSpeaker(speaker("127.0.0.2").uuid).getNotifiers()) {
            assertFalse(n instanceof RadioBrowseFragment || n instanceof RadioFavoritesFragment);
        }
        // After restart and resume, the genre list must load and browse again, which shows the
        // pages registered once more.
        controller.restart().resume();
        awaitList(R.id.list_media_browse, "Jazz");
        tap(R.id.list_media_browse, "Jazz");
        awaitList(R.id.list_media_browse, "Jazz FM", "Smooth Jazz 24");
    }

    @Test
    public void favouritesTabListsTheSpeakersFavourites() throws Exception {
        openRadio();
        main.findViewById(R.id.radio_tab_favorites).performClick();
        awaitList(R.id.list_radio_favorite, "Jazz FM", "Classic Rock 101");
        // Exactly two favourites, so nothing beyond the speaker's own list is shown.
        assertEquals(2, shown(R.id.list_radio_favorite).size());
    }

    @Test
    public void searchNarrowsTheStations() throws Exception {
        openRadio();
        search("rock");
        awaitList(R.id.list_media_browse, "Classic Rock 101", "Indie Rock Live");
        assertEquals(2, shown(R.id.list_media_browse).size());
        assertEquals("Search", text(R.id.txt_folder_path));
    }

    /** Back from a search that found nothing checks the internet again before the stations show. */
    @Test
    public void backFromNoResultsChecksTheInternet() throws Exception {
        openRadio();
        search("polka");
        await("no results", new Callable<Boolean>() {
            public Boolean call() {
                return "Search".equals(text(R.id.txt_folder_path)) && shown(R.id.list_media_browse).isEmpty();
            }
        });
        // Saves the real cloud directory so the second Back can run with the internet available
        // again.
        File cloud = standIn.cloud;
        standIn.cloud = emptyCloud.getRoot();
        main.onBackPressed();
        press(awaitDialog(main.getString(R.string.no_internet)), AlertDialog.BUTTON_POSITIVE);
        // Dismissing the dialog keeps the search page, because the back navigation waited on the
        // internet check.
        assertEquals("Search", text(R.id.txt_folder_path));

        // With the cloud restored, the same Back now gets past the check and reaches the genres.
        standIn.cloud = cloud;
        main.onBackPressed();
        awaitList(R.id.list_media_browse, "Jazz", "Rock", "News", "Classical");
    }

    /** A search in Cyrillic finds its station; a search that cannot reach the speaker is told once. */
    @Test
    public void searchInCyrillicAndASearchThatFails() throws Exception {
        openRadio();
        search("Радио");
        awaitList(R.id.list_media_browse, "Радио Классика");
        main.onBackPressed();
        awaitList(R.id.list_media_browse, "Jazz", "Rock", "News", "Classical");
        // Stops the first HTTP server so the next search request cannot be answered.
        standIn.http.get(0).stop(0);
        search("rock");
        press(awaitDialog(main.getString(R.string.get_search_failed)), AlertDialog.BUTTON_POSITIVE);
        idle(300);
        // After a short idle no second failure dialog has appeared, so the failure was reported
        // only once.
        assertNull(dialog(main.getString(R.string.get_search_failed)));
    }

    /** No internet, told again after the message was closed with Back. */
    @Test
    public void noInternetIsToldAgainAfterBack() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        standIn.cloud = emptyCloud.getRoot();
        // Two rounds are needed: the second shows the dialog reappears after the first was closed
        // with Back rather than a button.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.radio_layout).performClick();
            awaitDialog(main.getString(R.string.no_internet)).onBackPressed();
            idle(100);
        }
    }

    private void search(String words) {
        main.findViewById(R.id.title_option_icon).performClick();
        // Search only works once the bar is shown. The caller waits for the results itself, since
        // this method returns right after the tap.
        assertTrue(main.findViewById(R.id.search_layout).isShown());
        ((EditText) main.findViewById(R.id.search_edittext)).setText(words);
        main.findViewById(R.id.search_search_icon).performClick();
    }
}
