/*
 * Welcome screen that requests storage and coarse-location permissions when it is created and
 * offers two buttons. One opens the setup wizard in place of this screen; the other just closes
 * it. A denied first permission brings up a dialog that either asks again, or posts a
 * permission-denied bus event and closes. Back finishes this activity and the ones below it that
 * share its affinity.
 */
package com.brarovex.trevolo.ui;

import android.Manifest.permission;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.TreVoloUtility;

import de.greenrobot.event.EventBus;

public class WelcomeActivity extends Activity
        implements
        View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private Button mAddDeviceButton;
    private Button mEnterButton;
    private EventBus bus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        /* Get permission access */
        getPermissions();

        mAddDeviceButton = (Button) findViewById(R.id.button_adddevice);
        mAddDeviceButton.setOnClickListener(this);

        mEnterButton = (Button) findViewById(R.id.button_enter);
        mEnterButton.setOnClickListener(this);
    }

    /**
     * Both permissions are requested together under request code 0, but only when
     * TreVoloUtility.hasPermissions returns false.
     */
    private void getPermissions() {
        final String PERMISSIONS[] = {
                permission.WRITE_EXTERNAL_STORAGE,
                permission.ACCESS_COARSE_LOCATION
        };

        if (!TreVoloUtility.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 0) {
            // Only the first result, storage, is checked, so a denied location permission on its
            // own brings no dialog. An empty result array, which the platform delivers when the
            // request is interrupted, also shows nothing.
            if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                TreVoloUtility.showAlertDialog(this,
                        getString(R.string.need_permission),
                        null,
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TreVoloUtility.dismissDialog(dialog);
                                // OK asks again through getPermissions, which can lead back here.
                                // Cancel tells bus listeners and closes this screen.
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                    getPermissions();
                                else{
                                    bus.post(new MessageEvent("BUSEVENT_PERMISSION_DENIED"));
                                    finish();
                                }
                            }
                        },
                        null,
                        false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_adddevice) {
            Intent intent = new Intent();
            intent.setClass(this, SetupWizardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The extra marks SetupWizardActivity as started from here, and this screen finishes
            // right after launching it.
            intent.putExtra("INTENT_FROM_WELCOME", true);
            startActivity(intent);
            finish();
        } else if(v.getId() == R.id.button_enter) {
            // Enter only closes the welcome screen and returns to the activity below it.
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        finishAffinity();
    }
}
