/*
 * Shows a title-less loading dialog that the user cannot cancel. The message is stored at
 * construction and applied when the dialog is first created.
 */
package com.microchip.ja.android.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.trevolo.R;

/**
 * This class is responsible for show the progress dialog with message.
 */
public class JBACustomProgressDialog extends Dialog {

    private String mMessage;

    public JBACustomProgressDialog(Context context, int theme, String msg) {
        super(context, theme);
        mMessage = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        // The transparent window background leaves only the inflated layout visible. A black
        // backing is added below, but only when there is a message to show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_progressbar);

        TextView txtMsg = (TextView) findViewById(R.id.tx_progressbar_txt);
        txtMsg.setText(mMessage);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        if (!TextUtils.isEmpty(mMessage)) {
            rootLayout.setBackgroundColor(Color.BLACK);
        }
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }
}
