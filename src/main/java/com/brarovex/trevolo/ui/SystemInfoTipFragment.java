/*
 * Plays a looping two-part tip animation that shows how to open system information. When the view
 * is created, it posts an EventBus message asking for the action bar menu type to be set to none.
 * It then starts both animations on a shared Handler. The first plays for 5 s and then gives way
 * to the check-item text, while the second plays for 12.1 s and then restarts both.
 */
package com.brarovex.trevolo.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;

import de.greenrobot.event.EventBus;

public class SystemInfoTipFragment extends Fragment {
	private ImageView mEnterInfo;
	private ImageView mInfoItem;
	private TextView mEnterInfoText;
	private TextView mCheckItemText;
	private EventBus bus = EventBus.getDefault();
	/**
	 * One Handler holds every posted runnable, so onDestroyView can clear them all with a single
	 * call.
	 */
	private Handler mHandler = new Handler();
	static SystemInfoTipFragment newInstance() {
		return new SystemInfoTipFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return container == null ? null : inflater.inflate(R.layout.fragment_system_info_tip, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(R.string.system_info_tip);
		MessageEvent messageEvent = new MessageEvent("busevent_menu_change_menutype");
		messageEvent.setExtraIntData(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
		bus.post(messageEvent);
		
		mEnterInfo = (ImageView)view.findViewById(R.id.tip_animation);
		mInfoItem = (ImageView)view.findViewById(R.id.items_animation);
		mEnterInfoText = (TextView)view.findViewById(R.id.enter_info_text);
		mCheckItemText = (TextView)view.findViewById(R.id.check_item_text);
		mCheckItemText.setVisibility(View.INVISIBLE);
		
		startAnimation();
		startSecondAnimation();
	}
	/**
	 * Resets the first stage on each cycle: the enter-info animation and text are shown and the
	 * check-item text is hidden again before the 5 s timer swaps them.
	 */
	private void startAnimation() {
		mEnterInfo.setVisibility(View.VISIBLE);
		mEnterInfoText.setVisibility(View.VISIBLE);
		mCheckItemText.setVisibility(View.INVISIBLE);
		((AnimationDrawable)mEnterInfo.getDrawable()).start();
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((AnimationDrawable)mEnterInfo.getDrawable()).stop();
				mEnterInfoText.setVisibility(View.INVISIBLE);
				mEnterInfo.setVisibility(View.INVISIBLE);
				mCheckItemText.setVisibility(View.VISIBLE);				
			}
		}, 5000);
	}
	
	/**
	 * Timeline per cycle: at 0 s both animations start, at 5 s the first stops and the check-item
	 * text appears, and at 12.1 s the second stops and the cycle begins again.
	 */
	private void startSecondAnimation() {
		((AnimationDrawable)mInfoItem.getDrawable()).start();
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((AnimationDrawable)mInfoItem.getDrawable()).stop();
				// Restarts both animations every 12.1 s; onDestroyView cancels the posted runnables,
				// so the loop ends with the view.
				startAnimation();
				startSecondAnimation();
			}
		}, 12100);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroyView() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	
	
}
