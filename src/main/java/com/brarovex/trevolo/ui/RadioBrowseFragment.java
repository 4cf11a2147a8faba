/*
 * Shows the speaker's internet-radio browse listing as a list of rows that can be tapped, and
 * keeps the list and the title in step with the speaker's browse state. The owner must inject a
 * JBASpeaker with setSpeaker before the fragment resumes. onResume then registers the fragment as
 * a speaker notifier and on the EventBus, and runs init to rebuild the adapter and title. Speaker
 * callbacks arrive off the UI thread in notifyDataSetChanged and reach updateUI on the main thread
 * through mHandler. Bus events only repaint the current adapter. A tap opens the row's id on the
 * speaker, and a long press offers to store the row as a preset.
 */
package com.brarovex.trevolo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.models.JBABrowsedItem;
import com.microchip.ja.android.models.JBACurrentBrowsedItems;
import com.microchip.ja.android.models.JBASpeaker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RadioBrowseFragment extends Fragment implements IntrDataChangeNotifier {
    private static final String TAG = RadioBrowseFragment.class.getSimpleName();
    private TextView mTxtTitle;
    private ListView mListBrowse;
    private MediaBrowsedItemAdapter mCurrentBrowsedItemAdapter;
    private JBACurrentBrowsedItems mCurrentBrowsedItems;

    private JBASpeaker mJbaSpeaker;

    // EventBus
    private EventBus bus = EventBus.getDefault();

    /**
     * Records that the last title shown was the search screen, so that leaving search restores the
     * search menu exactly once.
     */
    private boolean mSearched = false;

    static RadioBrowseFragment newInstance() {
        return new RadioBrowseFragment();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                handleBrowsedItemClick(position);
            } catch (Exception ex) {
                // Any failure rebuilds the adapter from the speaker instead of crashing.
                updateBrowseAdpter();
            }


        }
    };

    /**
     * Placeholder rows, with an id of -1 or a name containing "- empty -", send nothing. Otherwise
     * the action is reported through sendGAData and the speaker is asked to open the row's id. The
     * new listing comes back later through notifyDataSetChanged. Exceptions, such as one from a
     * null adapter, reach the click listener, which rebuilds the adapter.
     */
    private void handleBrowsedItemClick(int pos) throws Exception {
        JBABrowsedItem browsedItem = mCurrentBrowsedItemAdapter.getItem(pos);
        if(browsedItem.getId() != -1 && !browsedItem.getName().contains("- empty -")) {
            LogUtils.v(TAG, "handleBrowsedItemClick browseditem id:", browsedItem.getId());
            TreVoloUtility.sendGAData(mJbaSpeaker, "Radio_Station_Browse");
            mJbaSpeaker.sendFolderBrowseCommand(
                    browsedItem.getId());
        }
    }

    // On long click show the preset menu
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            JBABrowsedItem browsedItem = mCurrentBrowsedItemAdapter.getItem(position);

            LogUtils.d(TAG, "onItemLongClick position:", position, " type : ", browsedItem.getType());

            // Directories and placeholder rows get no dialog. Only non-directory rows with a real
            // id can be stored, as an internet-radio song preset keyed by the list position.
            if (browsedItem.getType() != JBASpeakerConstants.TYPE_DIRECTORY
                    && browsedItem.getId() != -1 && !browsedItem.getName().contains("- empty -")) {
                TreVoloUtility.showPresetDialog(getActivity(),
                        false,
                        mJbaSpeaker,
                        position,
                        TreVoloConstants.PRESET_INTERNET_RADIO,
                        TreVoloConstants.PRESET_TYPE_SONG,
                        browsedItem.getName());
            }

            // Returning true even when no dialog opened consumes every long press, so a long press
            // never also fires onItemClick.
            return true;
        }
    };


    /**
     * The listeners and view fields are set up here, after onCreateView has inflated the layout.
     * updateBrowseAdpter and updateTitle both dereference mListBrowse and mTxtTitle, and onResume
     * only runs after this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListBrowse = (ListView) view.findViewById(R.id.list_media_browse);
        mListBrowse.setOnItemClickListener(mOnItemClickListener);
        mListBrowse.setOnItemLongClickListener(mOnItemLongClickListener);
        mTxtTitle = (TextView) view.findViewById(R.id.txt_folder_path);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio_browse, container, false);

        return view;


    }

    /**
     * The adapter is rebuilt and the title set first. updateBrowseScreen then blanks the title
     * again if the speaker is busy or off the internet-radio root, and the loading dialog follows
     * isBusy. An exception, for example from a non-numeric browse id, is logged and leaves the
     * screen part-updated.
     */
    private void init() {
        try {
            updateBrowseAdpter();

            updateTitle();

            // The click handlers read the adapter's own rows, not this list.
            mCurrentBrowsedItems = mJbaSpeaker.getCurrentBrowsedItem();

            updateBrowseScreen();

            TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);

        } catch (Exception ex) {
            LogUtils.e(TAG, ex.toString());
        }
    }


    /**
     * The Handler binds to the looper of the thread that constructs the fragment, which is the
     * main thread in RadioFragment.onViewCreated, so updateUI runs there. The getActivity check
     * drops messages that arrive after the fragment has been detached.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() != null)
                updateUI();
            return false;
        }
    });


    /**
     * A speaker title of exactly "Search" hides the action-bar menu and shows the localized search
     * label. The first other title after that posts the search menu type back, and clearing
     * mSearched stops it from being posted again on later refreshes.
     */
    private void updateTitle() {
        if (TextUtils.equals(mJbaSpeaker.getTitle(), "Search")) {
            updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
            mSearched = true;
            mTxtTitle.setText(R.string.menu_search);
        } else {
            if (mSearched) {
                LogUtils.e(TAG, "BACK FROM SEARCH");
                updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_SEARCH);
                mSearched = false;
            }
            mTxtTitle.setText(mJbaSpeaker.getTitle());
        }
    }

    private void updateBrowseScreen() {
        // The title is shown only when the speaker is idle, not on screen "89", and browsing the
        // internet-radio root. Otherwise it is blanked. Integer.valueOf requires getBrowseId to be
        // a decimal string.
        if (!mJbaSpeaker.isBusy()
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")
                && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.INTERNET_RADIO_CBID) {

            updateTitle();
        } else {
            mTxtTitle.setText("");
        }
    }

    /**
     * Called from mHandler on the main thread. It refreshes the title, shows or dismisses the
     * loading dialog according to isBusy, and then rebuilds the list under the same three
     * conditions.
     */
    public void updateUI() {
        updateBrowseScreen();

        TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);

        updateBrowseAdpter();
    }

    private void updateBrowseAdpter() {
        if (!mJbaSpeaker.isBusy()
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")
                && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.INTERNET_RADIO_CBID) {

            // The speaker's rows are copied into a fresh list so the adapter holds its own
            // snapshot. If reading fails midway, the rows copied so far are still shown.
            ArrayList<JBABrowsedItem> browsedList = new ArrayList<>();

            try {

                for (int i = 0; i < mJbaSpeaker.getBrowsedItemList().size(); i++) {
                    browsedList.add(mJbaSpeaker.getBrowsedItemList().get(i));
                }

            } catch (Exception ex) {
                LogUtils.e(TAG, ex.toString());
            }

            // The new adapter replaces the object that the click handlers and onEvent read, so all
            // of them see the rebuilt rows.
            mCurrentBrowsedItemAdapter = new MediaBrowsedItemAdapter(getActivity(), browsedList,
                    mJbaSpeaker, TreVoloConstants.PRESET_INTERNET_RADIO);
            mListBrowse.setAdapter(mCurrentBrowsedItemAdapter);
        }
    }

    /**
     * Without a speaker, neither the notifier nor init runs and the list stays empty. Bus
     * registration is guarded because only onStop unregisters, and a pause and resume without a
     * stop would otherwise register twice, which EventBus rejects.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mJbaSpeaker != null) {
            mJbaSpeaker.addNotifier(this);
            init();
        }


        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

    }

    /**
     * Undoes both registrations made in onResume, so a stopped fragment gets no speaker callbacks
     * and no bus events.
     */
    @Override
    public void onStop() {
        super.onStop();

        // unregister bus
        bus.unregister(this);
        // onResume adds the notifier again.
        if (mJbaSpeaker != null) {
            mJbaSpeaker.getNotifiers().remove(this);
        }
    }

    /**
     * Must be called before onResume for the fragment to do anything, because the other methods
     * use mJbaSpeaker without a null check.
     */
    public void setSpeaker(JBASpeaker speaker) {
        mJbaSpeaker = speaker;
    }

    /**
     * Only a "browse" change on the internet-radio root, outside screens "89" and "100", with a
     * browse page above 1, schedules a refresh. Any other change is ignored by this page.
     */
    @Override
    public void notifyDataSetChanged() {
        // Non ui thread!
        if (TextUtils.equals(mJbaSpeaker.getDataChangeType(), "browse")
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "100")
                && (mJbaSpeaker.getBrowsePage() > 1)
                && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.INTERNET_RADIO_CBID) {

            // The empty message carries no data, because updateUI reads everything again from the
            // speaker.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * EventBus calls onEvent on the posting thread, so the repaint is moved to the UI thread. It
     * redraws the current rows without fetching anything from the speaker.
     */
    public void onEvent(MessageEvent event) {
        if (event.getMessageEvent() == "BUSEVENT_SET_PRESET_UPDATE" ||
                event.getMessageEvent() == "BUSEVENT_UPDATE_BROWSE_VIEW_UI") {
            // update UI
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentBrowsedItemAdapter != null)
                        mCurrentBrowsedItemAdapter.notifyDataSetChanged();
                }
            });

        }

    }

    /**
     * The requested menu type travels as the event's int extra to whatever component listens for
     * "busevent_menu_change_menutype" on the default bus.
     */
    private void updateMenuItem(int menutype) {
        MessageEvent event = new MessageEvent("busevent_menu_change_menutype");
        event.setExtraIntData(menutype);
        bus.post(event);
    }
}
