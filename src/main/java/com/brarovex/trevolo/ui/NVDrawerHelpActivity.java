/*
 * Welcome screen with two buttons. "Add device" opens the setup wizard in place of this screen,
 * and "enter" simply closes it, returning to the activity underneath.
 */
package com.brarovex.trevolo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brarovex.trevolo.R;

public class NVDrawerHelpActivity extends Activity implements View.OnClickListener {

    private Button mAddDeviceButton;
    private Button mEnterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mAddDeviceButton = (Button) findViewById(R.id.button_adddevice);
        mAddDeviceButton.setOnClickListener(this);

        mEnterButton = (Button) findViewById(R.id.button_enter);
        mEnterButton.setOnClickListener(this);
    }

    @Override
    public void onClick ( View v ) {

        int id = v.getId();

        if (id == R.id.button_adddevice) {
            Intent intent = new Intent();
            intent.setClass( this, SetupWizardActivity.class );
            // The wizard is started with the clear-task flag, and this activity then finishes so
            // it is not left behind the wizard.
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity( intent );
            finish();

        } else if (id == R.id.button_enter) {
            finish();
        }

    }

}
