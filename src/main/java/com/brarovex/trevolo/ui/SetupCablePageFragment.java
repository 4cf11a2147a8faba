/*
 * Second step of the cable setup path: it waits for a speaker to be reported over a local
 * broadcast and lets the user move on. While the page is resumed, a receiver listens for the
 * speaker-added action; a match stores the speaker's uuid, marks the page connected and posts the
 * success-page event at once. The next button either repeats that success post, once a speaker has
 * arrived, or moves on to the next connecting page, and the previous button returns to the first
 * page. All navigation goes out as MessageEvent posts on the default EventBus.
 */
package com.brarovex.trevolo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.microchip.ja.android.constants.JBABundleKeys;

import de.greenrobot.event.EventBus;

public class SetupCablePageFragment extends Fragment implements View.OnClickListener {

    private Button mPreviousButton;
    private Button mNextButton;
    private EventBus bus = EventBus.getDefault();
    private String mDeviceUuid;
    /**
     * Set only by the receiver and cleared each time a view is inflated, so a rebuilt view starts
     * out disconnected.
     */
    private boolean isConnected = false;
    
    static SetupCablePageFragment newInstance() {
        return new SetupCablePageFragment();
    }
    
    @Override
	public void onResume() {
		// Registration is paired with the unregister in onPause, so speaker-added broadcasts reach
		// this page only while it is resumed.
		if(mBroadcastReceiver != null){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.microchip.ja.android.speaker.SPEAKER_ADDED");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
        if(mBroadcastReceiver != null){
        	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
        
		super.onPause();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        // With no parent container no layout is inflated, null is returned and isConnected keeps
        // whatever value it had.
        if (container != null) {
            view = inflater.inflate(R.layout.fragment_setup_page_cable,
                    container, false);
            isConnected = false;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mPreviousButton = (Button) view.findViewById(R.id.wizard_previous_button);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (Button) view.findViewById(R.id.wizard_next_button);
        mNextButton.setOnClickListener(this);
    }
    
    
    /**
     * Puts the current mDeviceUuid under the UUID key, which is null if no speaker has arrived
     * yet, and picks the success or fail event name from the flag.
     */
    private void showResult(boolean isPostSuccess) {
    	Bundle bundle = new Bundle();
        bundle.putString(JBABundleKeys.UUID, mDeviceUuid);
        MessageEvent event;
        if(isPostSuccess){
        	 event = new MessageEvent("busevent_wizard_to_connectsuccesspage");
        }else {
        	 event = new MessageEvent("busevent_wizard_to_connectfailpage");
        }
        event.setExtraBundleData(bundle);
        bus.post(event);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.wizard_next_button) {
            // True only after a speaker-added broadcast came in while this page was resumed.
            if(isConnected){
            	showResult(true);
            } else{
            	// With no speaker yet, the wizard moves on to the next connecting page, and the
            	// extra boolean true travels with the event.
            	MessageEvent event = new MessageEvent("busevent_wizard_to_connectpage3");
            	event.setExtraBooleanData(true);
                bus.post(event);
            }
            
        } else if (v.getId() == R.id.wizard_previous_button) {
            MessageEvent event = new MessageEvent("busevent_wizard_to_firstpage");
            bus.post(event);
        }
    }
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Speaker is added
            final String action = intent.getAction();
            if(TextUtils.equals(action, "com.microchip.ja.android.speaker.SPEAKER_ADDED")){
            	isConnected = true;
            	mDeviceUuid = intent.getStringExtra("device_uuid");
            	// Navigates straight to the success page, so the user need not press next once a
            	// speaker is found.
            	showResult(true);
            } 
        }
        
    };
    
    
}
