/*
 * Shows a Spotify screen that either hands off to the installed Spotify app or offers a button to
 * get it from Google Play. onResume checks whether the package is installed and uses a launched
 * flag kept in MainSingleton: on the first visit it sets the flag and launches the app, and when
 * the user comes back with the flag set it leaves this screen. When the package is missing, the
 * flag is cleared and the layout's button opens the store listing.
 */
package com.brarovex.trevolo.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.utility.MainSingleton;
import com.brarovex.trevolo.utility.TreVoloUtility;

public class SpotifyFragment extends Fragment implements View.OnClickListener{
	private static final String TAG = SpotifyFragment.class.getSimpleName();
	private Button mGooglePlayButton;
	
	static SpotifyFragment newInstance() {
		return new SpotifyFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return container == null ? null : inflater.inflate(R.layout.fragment_spotify, container, false);
	}
	@Override
	public void onResume() {
		super.onResume();
		if(TreVoloUtility.isAppInstalled(getActivity(), TreVoloConstants.SPOTIFY_PACKAGE_NAME)) {
			// A set flag means Spotify was already launched from here, so returning leaves this
			// screen instead of launching it again.
			if(MainSingleton.getInstance(getActivity()).getSpotifyLaunched()) {
				getActivity().onBackPressed();
			}
			else {
				MainSingleton.getInstance(getActivity()).setSpotifyLaunched(true);
				TreVoloUtility.launchApp(getActivity(), TreVoloConstants.SPOTIFY_PACKAGE_NAME);
			}
		}
		else
			MainSingleton.getInstance(getActivity()).setSpotifyLaunched(false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(R.string.trevolo_spotify);
		mGooglePlayButton = (Button)view.findViewById(R.id.spotify_button);
		mGooglePlayButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.spotify_button:
			TreVoloUtility.launchPlaystore(getActivity(), TreVoloConstants.SPOTIFY_PACKAGE_NAME);
			break;

		default:
			break;
		}
		
	}
	
}
