package com.brarovex.trevolo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIn;

/**
 * The start: the stand-ins from stubs/, then the app as the launcher starts it, until the speaker
 * list has filled from discovery. Prints the texts on screen and writes a PNG of each window under
 * target/start/. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn standIn = StandIn.start(new File("stubs/speaker/content"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Resolving the launcher intent picks the activity the home screen would start,
            // instead of naming a class here.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
            Activity main = launch(Class.forName(info.activityInfo.name), launcher);
            // Robolectric records activities the main one asked to start but does not start them,
            // so a non-null intent here is launched by hand.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                Activity welcome = launch(Class.forName(next.getComponent().getClassName()), next);
                show(welcome, "welcome");
                welcome.findViewById(R.id.button_enter).performClick();
            }
            ListView speakers = (ListView) main.findViewById(R.id.list_speakers);
            // Up to 600 rounds of 100 ms, about 60 s. The loop ends early once the adapter exists
            // and has two or more rows, and it does not fail when the limit is reached.
            for (int i = 0; i < 600 && (speakers.getAdapter() == null || speakers.getAdapter().getCount() < 2); i++) {
                AppHarness.idle(100);
            }
            // One more second of idling lets main-looper work posted after the list filled run
            // before the screen is captured.
            AppHarness.idle(1000);
            show(main, "main");
        } finally {
            standIn.stop();
        }
    }

    private static Activity launch(Class<?> activity, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) activity, intent);
        // setup takes the activity through create, start and resume and makes it visible. The 500
        // ms idle that follows lets posted work reach the window.
        controller.setup();
        AppHarness.idle(500);
        return controller.get();
    }

    private static void show(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(window);
        // The bitmap matches the decor view's laid-out size, and createBitmap throws if the width
        // or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-> " + png);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree, so only text that is actually
        // on screen gets printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
