/*
 * Checks the help overlay of the navigation drawer. The first opening shows the overlay, a tap on
 * its mask hides it, later openings do not show it again, and the help entry brings it back.
 * helpShown counts the overlay as shown only when all three help texts are found under the
 * drawer's root view.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;

public class DrawerHelpTest extends AppHarness {

    private boolean helpShown() {
        View root = main.findViewById(R.id.navigation_drawer_layout).getRootView();
        return shows(root, main.getString(R.string.help_shortcut)) && shows(root, main.getString(R.string.help_browse))
                && shows(root, main.getString(R.string.help_speaker));
    }

    @Test
    public void firstDrawerOpenShowsHelpUntilTappedAndHelpShowsItAgain() throws Exception {
        startMain();
        selectSpeaker("treVolo Living Room");
        View drawerIcon = main.findViewById(R.id.title_drawer_icon);
        drawerIcon.performClick();
        assertTrue(helpShown());
        main.findViewById(R.id.help_all_mask_view).performClick();
        assertFalse(helpShown());
        // The help entry itself stays on screen after the overlay is dismissed, so it can be
        // tapped later to show the overlay again.
        assertTrue(main.findViewById(R.id.help_layout).isShown());

        // Closed and opened again: only the first opening shows the help.
        drawerIcon.performClick();
        drawerIcon.performClick();
        assertFalse(helpShown());
        main.findViewById(R.id.help_layout).performClick();
        assertTrue(helpShown());
    }
}
