/*
 * ProgressDialog that carries a string tag, set and read only by callers; the class itself never
 * reads it.
 */
package com.brarovex.trevolo.utility;

import android.app.ProgressDialog;
import android.content.Context;

public class TreVoloPresetDialog extends ProgressDialog {

    private String tag;

    public TreVoloPresetDialog(Context context) {
        super(context);
    }

    public TreVoloPresetDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
