package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.brarovex.trevolo.R;

import org.junit.Test;

import java.util.concurrent.Callable;

public class USBBrowseTest extends BrowseSteps {

    @Test
    public void theSpeakerWithUSBBrowsesItsFoldersAndPlaysATrack() throws Exception {
        startMain();
        open("treVolo Kitchen", "1. World News Now");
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
    }
}
