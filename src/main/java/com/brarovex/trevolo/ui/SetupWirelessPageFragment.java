/*
 * Wizard page that tells the user how to begin wireless setup, with a looping Wi-Fi animation. Its
 * only job is to turn its Next and Previous taps into MessageEvents on the shared bus.
 * SetupWizardActivity maps those messages to pages, so this fragment holds no state beyond its
 * views.
 */
package com.brarovex.trevolo.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;

import de.greenrobot.event.EventBus;

public class SetupWirelessPageFragment extends Fragment implements View.OnClickListener {

    private Button mPreviousButton;
    private Button mNextButton;
    private ImageView mWiFiAnimation;

    /**
     * The default bus is the same one SetupWizardActivity registers on in onStart, and that is how
     * these messages reach it.
     */
    private EventBus bus = EventBus.getDefault();

    static SetupWirelessPageFragment newInstance() {
        return new SetupWirelessPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return container == null ? null
                : inflater.inflate(R.layout.fragment_setup_page_wireless, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPreviousButton = (Button) view.findViewById(R.id.wizard_previous_button);
        mPreviousButton.setOnClickListener(this);

        mNextButton = (Button) view.findViewById(R.id.wizard_next_button);
        mNextButton.setOnClickListener(this);

        mWiFiAnimation = (ImageView) view.findViewById(R.id.press_wifi);
        // The cast assumes the press_wifi image uses an AnimationDrawable; it starts looping as
        // soon as the view exists.
        AnimationDrawable wifiAnimation = (AnimationDrawable) mWiFiAnimation.getDrawable();
        wifiAnimation.start();
    }

    @Override
    public void onClick(View view) {

        // Next leads the activity to the device selection page (SetupPageOneFragment), and
        // Previous to the network type page.
        if(view.getId() == R.id.wizard_next_button) {
            MessageEvent event = new MessageEvent("busevent_wizard_to_connectpage1");
            bus.post(event);
        } else if(view.getId() == R.id.wizard_previous_button) {
            MessageEvent event = new MessageEvent("busevent_wizard_to_firstpage");
            bus.post(event);
        }
    }
}
