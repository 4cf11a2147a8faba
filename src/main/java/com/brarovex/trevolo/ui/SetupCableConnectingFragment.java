package com.brarovex.trevolo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.microchip.ja.android.constants.JBABundleKeys;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Connecting screen for the cable path. It plays two animations and waits up to mTotalTime for a
 * SPEAKER_ADDED local broadcast. It then posts either the success or the fail wizard event with
 * the speaker UUID.
 */
public class SetupCableConnectingFragment extends Fragment {
    private ImageView mProgressView;
    private ImageView mSignalView;

    private EventBus bus = EventBus.getDefault();
    private String mDeviceUuid;
    private boolean isAlreadyLaunched = false;

    private Timer mTimer;
    /**
     * Timeout in milliseconds: 30 * 1000 = 30000 ms, which is 30 seconds.
     */
    private long mTotalTime = 30*1000;

    static SetupCableConnectingFragment newInstance() {
        return new SetupCableConnectingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_page_connecting, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSignalView = (ImageView) view.findViewById(R.id.signalIcon);
        ((AnimationDrawable)mSignalView.getDrawable()).start();
       
        mProgressView = (ImageView) view.findViewById(R.id.progressIcon);
        ((AnimationDrawable)mProgressView.getDrawable()).start();
        
    }
    
    
    /**
     * IS_CABLE is always true here, so a retry from the fail page returns to the cable page. On
     * timeout mDeviceUuid is still whatever the receiver last set, which is null if no speaker
     * arrived. Only the first call posts; the timer thread and the receiver may both get here.
     */
    private synchronized void showResult(boolean isPostSuccess) {
        if (isAlreadyLaunched) {
            return;
        }
        isAlreadyLaunched = true;
    	Bundle bundle = new Bundle();
        bundle.putString(JBABundleKeys.UUID, mDeviceUuid);
        bundle.putBoolean(JBABundleKeys.IS_CABLE, true);
        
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
	public void onResume() {
		// Listens only while resumed. onPause unregisters the same receiver, so register and
		// unregister stay paired.
		if(mBroadcastReceiver != null){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.microchip.ja.android.speaker.SPEAKER_ADDED");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
		}
        // Go to the fail page if no speaker shows up in time. onPause cancels this timer, so each
        // resume starts the wait again.
        mTimer = new Timer();
        // Runs once after mTotalTime on the Timer's own background thread, not the UI thread. So
        // the fail event is posted from that thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               
                showResult(false);
                
            }            
        }, mTotalTime);
		super.onResume();
	}

	@Override
	public void onPause() {
        if(mBroadcastReceiver != null){
        	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
        // Cancels the pending timeout so the fail page is not posted after this fragment has
        // paused. purge drops the cancelled task from the timer queue.
        if(mTimer != null){
        	mTimer.cancel();
        	mTimer.purge();
        }
		super.onPause();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Speaker is added
            final String action = intent.getAction();
            if(TextUtils.equals(action, "com.microchip.ja.android.speaker.SPEAKER_ADDED")){
            	// Stored before showResult so the success bundle carries this speaker's UUID.
            	mDeviceUuid = intent.getStringExtra("device_uuid");
                // Stops the timeout first; a timeout already running is held off by showResult.
                if(mTimer != null){
                	mTimer.cancel();
                }
            	showResult(true);
                
            } 
        }
        
    };
    	

}
