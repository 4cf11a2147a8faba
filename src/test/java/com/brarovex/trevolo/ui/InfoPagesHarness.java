package com.brarovex.trevolo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** What the Speaker info, update and setup tests share: opening Speaker info, and the dialogs shown. */
abstract class InfoPagesHarness extends AppHarness {

    /** Taps the row's info icon until the Speaker info page shows. */
    protected void openInfo(final String name) throws Exception {
        await("Speaker info of " + name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View field = main.findViewById(R.id.speakername_edittext);
                if (field != null && field.isShown() && text(R.id.speakername_edittext).equals(name)) {
                    return true;
                }
                View row = row(name);
                if (row != null) {
                    row.findViewById(R.id.info_icon).performClick();
                }
                idle(300);
                return false;
            }
        });
    }

    /** Waits for a shown dialog that holds this text. */
    protected static Dialog awaitDialog(final String text) throws Exception {
        await("dialog \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return dialog(text) != null;
            }
        });
        return dialog(text);
    }

    /** The shown dialog that holds this text, or null. */
    protected static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of an alert dialog. */
    protected static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    /** True when the image's frame animation runs. */
    protected static boolean animates(View image) {
        return image.isShown() && ((AnimationDrawable) ((ImageView) image).getDrawable()).isRunning();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
