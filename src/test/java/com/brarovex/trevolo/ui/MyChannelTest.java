/*
 * Checks My Channel after a speaker is selected. The tests cover the preset names it shows,
 * presets that arrive in two reads being joined, and leaving the app while presets are awaited
 * showing no retry dialog afterwards. Each test first waits until the first preset reads 1. Jazz
 * FM.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;

import java.util.concurrent.Callable;

public class MyChannelTest extends AppHarness {

    @Test
    public void selectingASpeakerOpensMyChannelWithItsPresets() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        await("presets shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Jazz FM");
            }
        });
        assertEquals("My Channel", text(R.id.title_text));
        assertEquals("3. Morning Blue", text(R.id.preset3Text));
        // An empty preset slot shows Not set after its number.
        assertEquals("4. Not set", text(R.id.preset4Text));
    }

    @Test
    public void presetsReadInTwoPiecesAreShown() throws Exception {
        startMain();
        // The presets reach the app in two reads, cut inside the third record.
        speaker("127.0.0.2").piece = 48;
        selectSpeaker("treVolo Living Room");
        await("presets shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Jazz FM");
            }
        });
        assertEquals("2. Jazz", text(R.id.preset2Text));
    }

    /** Leaving the app while My Channel waits for the presets shows no retry dialog later. */
    @Test
    public void leavingBeforeThePresetsComeShowsNoRetryLater() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        await("presets shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals("1. Jazz FM");
            }
        });
        // Silencing the speaker before the lifecycle steps means the resumed screen waits for
        // presets that never come.
        speaker("127.0.0.2").silent = true;
        controller.pause().stop().restart().resume();
        // Stopping again leaves the app in the background. idle(6000) then runs six seconds before
        // the check that no preset-failure dialog is shown.
        controller.pause().stop();
        idle(6000);
        assertNull(dialog(main.getString(R.string.get_preset_failed)));
    }
}
