/*
 * Hosts the radio section as a pager with two tabs: page 0 holds the station browser and page 1
 * the favorites list. Both are child fragments created here and given the same speaker. The owner
 * calls setSpeaker, and optionally setTabIndex, before the view is created. onViewCreated builds
 * the children, then a posted runnable attaches the adapter and scrolls to mTabIndex. Each page
 * selection recolors the tabs and, unless setTabIndex has cleared bManualChanged, sends a
 * media-browse command for that tab's root so the child refetches its list.
 */
package com.brarovex.trevolo.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.LogUtils;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.models.JBASpeaker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RadioFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = RadioFragment.class.getSimpleName();
    /**
     * Set only when onCreateView inflates into a real container, so it holds the last fragment of
     * this type that built a view.
     */
    private static RadioFragment INSTANCE;

    private ArrayList<Fragment> radioFragments = new ArrayList<Fragment>();
    private RadioPageAdapter mAdapter;
    private ViewPager mViewPager;
    private TextView mStationTab;
    private TextView mFavoritesTab;
    private View mStationTabLine;
    private View mFavoritesTabLine;
    private JBASpeaker mJbaSpeaker;
    private int mTabIndex = 0;
    private boolean bManualChanged = true;

    // EventBus
    private EventBus bus = EventBus.getDefault();

    static RadioFragment newInstance() {
        return new RadioFragment();
    }

    static RadioFragment getInstance() {
        // When no view has been inflated yet, this returns a new fragment that is not stored in
        // INSTANCE.
        return INSTANCE == null ? new RadioFragment() : INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = null;

        // With no container there is nothing to attach a view to, so no view is built and INSTANCE
        // is not updated.
        if(container == null) {
            view = null;
        } else {

            INSTANCE = this;

            view = inflater.inflate(R.layout.fragment_radio, container, false);
        }

        return view;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.trevolo_radio);

        mStationTab = (TextView)view.findViewById(R.id.radio_tab_station);
        mStationTab.setOnClickListener(this);
        mStationTabLine = view.findViewById(R.id.radio_tab_station_line);
        mFavoritesTab = (TextView)view.findViewById(R.id.radio_tab_favorites);
        mFavoritesTab.setOnClickListener(this);
        mFavoritesTabLine = view.findViewById(R.id.radio_tab_favorites_line);

        mViewPager = (ViewPager)view.findViewById(R.id.pager);

        // The insertion order fixes the page indexes: 0 is the station browser and 1 is favorites,
        // matching onPageSelected and onClick.
        radioFragments.add(RadioBrowseFragment.newInstance());
        radioFragments.add(RadioFavoritesFragment.newInstance());

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        mAdapter = new RadioPageAdapter(fragmentManager, radioFragments);
        // r7's ViewPager fills its pages as soon as it gets an adapter, inside the transaction
        // that shows this page, so the adapter is set, and the tab shown, once the pending
        // transactions are done, unless one of them has replaced this page.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                fragmentManager.executePendingTransactions();
                if (!isAdded()) {
                    return;
                }
                mViewPager.setAdapter(mAdapter);
                // Scrolls to mTabIndex. Moving off page 0 fires onPageSelected, which uses up a
                // cleared bManualChanged instead of sending a browse command.
                displayCurrentPage();
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LogUtils.v(RadioFragment.TAG, "onPageSelected position:",position);
                // The selected tab's label takes the accent color and its underline shows. The
                // other tab is reset to white and its underline hidden.
                switch (position) {
                    case 0:
                        mStationTab.setTextColor(0xFFFFC42B);
                        mFavoritesTab.setTextColor(0xFFFFFFFF);
                        mStationTabLine.setVisibility(View.VISIBLE);
                        mFavoritesTabLine.setVisibility(View.INVISIBLE);
                        // A page reached by swipe or tab click sets BROWSE_CONTENT parsing and
                        // asks the speaker to browse that page's root. A page reached through
                        // setTabIndex skips the command once and re-arms the flag.
                        if(bManualChanged) {
                            mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
                            mJbaSpeaker.sendMediaBrowseCommand(
                                    JBASpeakerConstants.INTERNET_RADIO_CBID);
                        } else bManualChanged = true;
                        break;
                    case 1:
                        mStationTab.setTextColor(0xFFFFFFFF);
                        mFavoritesTab.setTextColor(0xFFFFC42B);
                        mStationTabLine.setVisibility(View.INVISIBLE);
                        mFavoritesTabLine.setVisibility(View.VISIBLE);
                        if(bManualChanged) {
                            mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
                            mJbaSpeaker.sendMediaBrowseCommand(
                                    JBASpeakerConstants.FAVORITES_CBID);
                        } else bManualChanged = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The children get the speaker only if setSpeaker ran before the view was created. Without
        // it, both children skip their resume work.
        if (mJbaSpeaker != null) {
            ((RadioBrowseFragment)radioFragments.get(0)).setSpeaker(mJbaSpeaker);
            ((RadioFavoritesFragment)radioFragments.get(1)).setSpeaker(mJbaSpeaker);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setSpeaker(JBASpeaker speaker) {
        mJbaSpeaker = speaker;
    }

    public void setTabIndex(int tabIndex) {
        // Only an actual tab change suppresses the next automatic browse command, and only when
        // it leaves the first page, where the pager starts, so that a selection will fire.
        if(mTabIndex != tabIndex) {
            mTabIndex = tabIndex;
            // Example: with mTabIndex at 0, setTabIndex(1) clears the flag, so the later move to
            // page 1 sends no browse command. With mTabIndex at 1, setTabIndex(0) leaves the flag
            // true.
            bManualChanged = tabIndex == 0;
        }
    }

    /**
     * The null check covers calls made before onViewCreated. Selecting the page already shown
     * fires no page selection.
     */
    private void displayCurrentPage() {
        if(mViewPager != null) {
            mViewPager.setCurrentItem(mTabIndex, true);
        }
    }

    /**
     * Serves the prebuilt children instead of creating new ones. The page count comes from
     * RADIO_TOTALPAGECOUNT rather than the list size, so mFragments must hold at least that many
     * entries.
     */
    class RadioPageAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> mFragments;

        public RadioPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public int getCount() {
            return TreVoloConstants.RADIO_TOTALPAGECOUNT;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    /**
     * Posts the requested menu type as the int extra of "busevent_menu_change_menutype" on the
     * default bus, the same event the child pages use.
     */
    private void updateMenuItem(int menutype) {
        MessageEvent event = new MessageEvent("busevent_menu_change_menutype");
        event.setExtraIntData(menutype);
        bus.post(event);
    }

    /**
     * Only the two tab labels register this listener, so any view other than the station tab is
     * the favorites tab. The page change goes through onPageSelected, which sends the browse
     * command. Tapping the tab already shown changes nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.radio_tab_station) {
            mViewPager.setCurrentItem(0, true);
        } else {
            mViewPager.setCurrentItem(1, true);
        }
    }
}
