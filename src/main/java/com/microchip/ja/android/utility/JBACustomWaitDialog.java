/*
 * Shows the same title-less loading layout as the progress dialog, but the back key closes it.
 * Releasing back dismisses the dialog and, when the dialog was built with an Activity context,
 * forwards the press to that Activity.
 */
package com.microchip.ja.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.trevolo.R;

/**
 * This class is responsible for show the wait progress dialog with message
 */
public class JBACustomWaitDialog extends Dialog {

    private String mMessage;
    /**
     * Kept only for forwarding the back press. It is checked with instanceof, so a non-Activity
     * context just dismisses without forwarding.
     */
    private Context mContext;

    public JBACustomWaitDialog(Context context, int theme, String msg) {
        super(context, theme);
        this.mContext = context;
        mMessage = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.custom_progressbar);

        TextView txtMsg = (TextView) findViewById(R.id.tx_progressbar_txt);
        txtMsg.setText(mMessage);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        // TextUtils.isEmpty treats null as empty, so a null message leaves the root transparent.
        if (!(TextUtils.isEmpty(mMessage))) {
            rootLayout.setBackgroundColor(Color.BLACK);
        }
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean status = false;
                // Only the release of back is consumed. The press and every other key return false
                // and get default handling, while returning true on release stops the dialog's own
                // back handling from also running.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    JBACustomWaitDialog.this.dismiss();
                    if (JBACustomWaitDialog.this.mContext instanceof Activity) {
                        ((Activity) JBACustomWaitDialog.this.mContext).onBackPressed();
                    }
                    status = true;
                }
                return status;
            }
        });
    }
}
