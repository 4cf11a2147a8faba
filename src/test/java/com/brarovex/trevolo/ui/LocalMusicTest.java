package com.brarovex.trevolo.ui;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocalMusicTest extends BrowseSteps {

    @Test
    public void aSongOfThePhoneIsListedAsLocalMusicAndPlays() throws Exception {
        for (String title : new String[] {"Morning", "Evening"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            // Robolectric's MediaStore answers a song's genres with its own row, so it carries a genre.
            values.put(MediaStore.Audio.Genres.NAME, "Jazz");
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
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
