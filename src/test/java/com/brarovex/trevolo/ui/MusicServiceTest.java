/*
 * Checks the drawer's music service entry against the package manager that Robolectric keeps. If
 * the Spotify package is installed with a launcher, the entry starts its launcher activity.
 * Without the package, a page sends the user to its Play Store listing and launches it once it is
 * installed. If the package is present but has no launcher, nothing starts. installSpotify
 * registers the package's main activity with a MAIN/LAUNCHER intent filter, which is what the
 * launch depends on.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class MusicServiceTest extends AppHarness {

    private static final String SPOTIFY = "com.spotify.music";

    private void tapMusicService() throws Exception {
        main.findViewById(R.id.title_drawer_icon).performClick();
        main.findViewById(R.id.musicservice_layout).performClick();
        idle(300);
    }

    private ComponentName installSpotify() {
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        ComponentName activity = new ComponentName(SPOTIFY, SPOTIFY + ".MainActivity");
        packages.addActivityIfNotPresent(activity);
        // This launcher filter is what sets installSpotify apart from the package-only setup in
        // the last test.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(activity, launcher);
        return activity;
    }

    @Test
    public void installedSpotifyIsLaunched() throws Exception {
        startMain();
        ComponentName activity = installSpotify();
        selectSpeaker("treVolo Living Room");
        tapMusicService();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(activity, started.getComponent());
        // After the launch, the music service entry is no longer on screen.
        assertFalse(main.findViewById(R.id.musicservice_layout).isShown());
    }

    @Test
    public void withoutSpotifyItsPageLeadsToThePlayStoreAndThenToSpotify() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        tapMusicService();
        assertEquals(main.getString(R.string.trevolo_spotify), text(R.id.title_text));
        View button = main.findViewById(R.id.spotify_button);
        assertTrue(button.isShown());
        button.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent views the market URI for the package id.
        assertEquals("market://details?id=" + SPOTIFY, store.getDataString());

        // Back from the store with Spotify installed: the page launches it, and the next return
        // leaves the page for My Channel.
        ComponentName activity = installSpotify();
        // Pausing and resuming the activity acts as the return from the store. On resume the page
        // finds the package and launches it.
        controller.pause().resume();
        assertEquals(activity, shadowOf(main).getNextStartedActivity().getComponent());
        // On the second return nothing is started, and the page gives way to My Channel once the
        // pending work has run.
        controller.pause().resume();
        idle(300);
        assertEquals("My Channel", text(R.id.title_text));
    }

    @Test
    public void spotifyWithoutALauncherLeavesTheAppRunning() throws Exception {
        startMain();
        // Only the activity is added, with no intent filter, so the launch finds nothing to start
        // and the app keeps running.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName(SPOTIFY, SPOTIFY + ".MainActivity"));
        selectSpeaker("treVolo Living Room");
        tapMusicService();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
