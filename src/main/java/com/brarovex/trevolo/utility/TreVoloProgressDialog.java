/*
 * ProgressDialog with a plain string tag field that callers can set and read; no other behaviour
 * is added.
 */
package com.brarovex.trevolo.utility;

import android.app.ProgressDialog;
import android.content.Context;

public class TreVoloProgressDialog extends ProgressDialog {

    private String tag;

    public TreVoloProgressDialog(Context context) {
        super(context);
    }

    public TreVoloProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
