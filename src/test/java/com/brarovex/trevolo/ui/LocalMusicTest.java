/*
 * Checks that songs added to the phone appear under the local music entry of the media server
 * list, listed in Songs in the order they were added, and that tapping one opens the player on it.
 */
package com.brarovex.trevolo.ui;

import com.brarovex.trevolo.R;

import org.junit.Test;

public class LocalMusicTest extends BrowseSteps {

    @Test
    public void aSongOfThePhoneIsListedAsLocalMusicAndPlays() throws Exception {
        addSongs("Morning", "Evening");
        openLivingRoom();
        String local = main.getString(R.string.local_music_storage);
        drawer(R.id.mediaserver_layout, "Media server");
        awaitList(R.id.list_media_browse, local, "Home NAS", "Office PC");
        tap(R.id.list_media_browse, local);
        awaitList(R.id.list_media_browse, "Songs", "Genres", "Artist", "Albums");
        tap(R.id.list_media_browse, "Songs");
        awaitList(R.id.list_media_browse, "Morning", "Evening");
        tap(R.id.list_media_browse, "Evening");
        awaitPlayer("Evening");
    }
}
