/*
 * First choice in the setup wizard: the user taps one of two layouts to pick a cable or wireless
 * connection, and the page posts the matching navigation event on the default EventBus for the
 * host to act on.
 */
package com.brarovex.trevolo.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;

import de.greenrobot.event.EventBus;

public class SetupNetPageFragment extends Fragment implements View.OnClickListener {

    private LinearLayout mCableLayout;
    private LinearLayout mWirelessLayout;
    private EventBus bus = EventBus.getDefault(); 
    
    static SetupNetPageFragment newInstance() {
        return new SetupNetPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a parent container nothing is inflated and the fragment is left with no UI.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_setup_page_selectnet, 
        		container, false);
       
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The whole LinearLayouts take the clicks, so a tap anywhere inside either area counts as
        // that choice.
        mCableLayout = (LinearLayout) view.findViewById(R.id.setup_selectnet_cablelayout);
        mCableLayout.setOnClickListener(this);
        mWirelessLayout = (LinearLayout) view.findViewById(R.id.setup_selectnet_wirelesslayout);
        mWirelessLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        // Clicks from any other view match neither id and post nothing.
        if (v.getId() == R.id.setup_selectnet_cablelayout) {
            MessageEvent event = new MessageEvent("busevent_wizard_to_cablepage");
            bus.post(event);
        } else if (v.getId() == R.id.setup_selectnet_wirelesslayout) {
            MessageEvent event = new MessageEvent("busevent_wizard_to_wirelesspage");
            bus.post(event);
        }
    }

    
}
