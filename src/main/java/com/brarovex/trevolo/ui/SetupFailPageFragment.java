/*
 * Final page of a failed setup attempt, showing an animated magnifier with cancel and retry
 * buttons. The host hands over the failing page's bundle through setBundle; on retry its IS_CABLE
 * flag chooses whether the cable or the wireless page is posted on the EventBus, and cancel closes
 * the whole activity.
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
import com.microchip.ja.android.constants.JBABundleKeys;

import de.greenrobot.event.EventBus;

public class SetupFailPageFragment extends Fragment implements View.OnClickListener {
    private Button mCancelButton;
    private Button mRetryButton;
    private ImageView mMagnifierView;
    private EventBus bus = EventBus.getDefault();
    /**
     * Bundle from the page that failed; setBundle must be called before retry is tapped, because
     * onClick reads it without a null check.
     */
    private Bundle mBundle;
    static SetupFailPageFragment newInstance() {
        return new SetupFailPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_setup_page_fail,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCancelButton = (Button) view.findViewById(R.id.wizard_cancel_button);
        mCancelButton.setOnClickListener(this);
        mRetryButton = (Button) view.findViewById(R.id.wizard_retry_button);
        mRetryButton.setOnClickListener(this);
        // The icon's drawable is cast to AnimationDrawable, so the layout must give it an
        // animation-list drawable for the cast and start to work.
        mMagnifierView = (ImageView) view.findViewById(R.id.magnifierIcon);
        ((AnimationDrawable)mMagnifierView.getDrawable()).start();
        
    }
    public void setBundle(Bundle bundle){
    	mBundle = bundle;
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_cancel_button) {
            // Finishes the host activity outright rather than stepping back one wizard page.
            getActivity().finish();
        } else if (v.getId() == R.id.wizard_retry_button) {
            // A missing IS_CABLE key reads as false, so a bundle without it retries on the
            // wireless page.
            if(mBundle.getBoolean(JBABundleKeys.IS_CABLE,false)){
            	MessageEvent event = new MessageEvent("busevent_wizard_to_cablepage");
                bus.post(event);
            } else{
            	MessageEvent event = new MessageEvent("busevent_wizard_to_wirelesspage");
                bus.post(event);
            }
            
        }
    }
}
