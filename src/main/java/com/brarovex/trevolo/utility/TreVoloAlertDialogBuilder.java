/*
 * AlertDialog builder from the support library that also holds a string tag callers can set and
 * read back; the tag stays on the builder.
 */
package com.brarovex.trevolo.utility;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class TreVoloAlertDialogBuilder extends AlertDialog.Builder {

    private String tag;

    public TreVoloAlertDialogBuilder(Context context) {
        super(context);
    }

    public TreVoloAlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
