/*
 * Drives the app's first launch under Robolectric. The main activity is built and set up, and the
 * Intent it starts is checked to name WelcomeActivity. That same Intent then builds the Welcome
 * activity, while the main activity is paused and stopped behind it. Each test starts from
 * startFirstLaunch, which also stores controller and main in the harness fields, so a test can
 * later restart the main activity and read its views. The tests cover both Welcome buttons and the
 * loop that follows a storage permission denial.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

public class WelcomeTest extends AppHarness {

    /** The first launch: the launcher activity starts Welcome, which covers it. */
    private WelcomeActivity startFirstLaunch() {
        // setup() runs create, start and resume, so by the next line the main activity has already
        // queued its start of Welcome.
        controller = Robolectric.buildActivity(TreVoloMainActivity.class).setup();
        main = controller.get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the main activity mirrors Welcome covering it; the first test later
        // brings it back from this stopped state with restart().resume().
        controller.pause().stop();
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    @Test
    public void goToMySpeakersUncoversTheSpeakerList() throws Exception {
        WelcomeActivity welcome = startFirstLaunch();
        welcome.findViewById(R.id.button_enter).performClick();
        assertTrue(welcome.isFinishing());
        // Welcome finishing does not bring the main activity back by itself here, so the test
        // restarts and resumes it before waiting for discovery.
        controller.restart().resume();
        await("both speakers listed", new Callable<Boolean>() {
            public Boolean call() {
                return row("treVolo Living Room") != null && row("treVolo Kitchen") != null;
            }
        });
        assertEquals(main.getString(R.string.trevolo_speaker), text(R.id.title_text));
    }

    @Test
    public void addASpeakerStartsTheSetupWizard() {
        WelcomeActivity welcome = startFirstLaunch();
        welcome.findViewById(R.id.button_adddevice).performClick();
        Intent wizard = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("INTENT_FROM_WELCOME", false));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void deniedStorageAsksAgainOrLeavesWelcome() {
        WelcomeActivity welcome = startFirstLaunch();
        ShadowActivity shadow = shadowOf(welcome);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Only the first of the requested permissions is denied, and that alone raises the
        // need-permission dialog.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        welcome.onRequestPermissionsResult(0, request.requestedPermissions, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.need_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive click queued on the main thread, so the new permission
        // request exists before the assert.
        ShadowLooper.idleMainLooper();
        assertNotSame(request, shadow.getLastRequestedPermission());

        // A second denial builds a fresh dialog instead of reusing the first, and its negative
        // button is what finishes Welcome.
        welcome.onRequestPermissionsResult(0, request.requestedPermissions, denied);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(welcome.isFinishing());
    }
}
