package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** What the Speaker info, update and setup tests share: Speaker info, the setup wizard, the dialogs shown. */
abstract class ScreensHarness extends AppHarness {

    protected ActivityController<SetupWizardActivity> wizardController;
    protected SetupWizardActivity wizard;

    @After
    public void closeWizard() {
        // Null when the test never started the wizard.
        if (wizardController != null) {
            // Takes the wizard through its whole teardown so no wizard stays running after the
            // test.
            wizardController.pause().stop().destroy();
        }
    }

    /** Taps the speaker list's add icon and starts the activity it asks for, the setup wizard. */
    protected void startWizard() {
        main.findViewById(R.id.add_speaker_icon).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The add icon must have started the setup wizard, not another activity.
        assertEquals(SetupWizardActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the app's own intent, so the wizard gets whatever extras the speaker list put
        // in it.
        wizardController = Robolectric.buildActivity(SetupWizardActivity.class, intent).setup();
        wizard = wizardController.get();
    }

    /** Waits up to this long until the wizard shows a page of this class; returns the page's view. */
    protected View awaitPage(Class<? extends Fragment> type, long millis) throws Exception {
        // Polls every 50 ms; the time check follows the first look, so a page already shown is
        // returned even with millis 0.
        for (long end = System.currentTimeMillis() + millis; ; idle(50)) {
            Fragment page = wizard.getSupportFragmentManager().findFragmentById(R.id.setuppage_layout);
            // The fragment can be in place before its view exists or is on screen, so both are
            // checked.
            if (type.isInstance(page) && page.getView() != null && page.getView().isShown()) {
                return page.getView();
            }
            assertTrue("timed out waiting for " + type.getSimpleName(), System.currentTimeMillis() < end);
        }
    }

    /** Taps the row's info icon until the Speaker info page shows. */
    protected void openInfo(final String name) throws Exception {
        await("Speaker info of " + name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View field = main.findViewById(R.id.speakername_edittext);
                // Done only when the name field holds this speaker's name, so another speaker's
                // info page does not count.
                if (field != null && field.isShown() && text(R.id.speakername_edittext).equals(name)) {
                    return true;
                }
                View row = row(name);
                // The row is missing while another page covers the list; then this round only
                // waits.
                if (row != null) {
                    row.findViewById(R.id.info_icon).performClick();
                }
                idle(300);
                return false;
            }
        });
    }

    /** Waits until Speaker info shows the firmware version, the last of the versions it asks the speaker for. */
    protected void awaitFirmwareVersion(final String version) throws Exception {
        await("firmware version shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.firmwareversion_text).equals(main.getString(R.string.firmware_version, version));
            }
        });
    }

    /** True when the image's frame animation runs. */
    protected static boolean animates(View image) {
        // The image's drawable must be an AnimationDrawable, or the cast fails; isShown is checked
        // first.
        return image.isShown() && ((AnimationDrawable) ((ImageView) image).getDrawable()).isRunning();
    }
}
