/*
 * Shows the speaker's radio favorites as a list and keeps it in step with the speaker, keyed to
 * FAVORITES_CBID and with no title view. After setSpeaker, onResume registers the fragment as a
 * speaker notifier and on the EventBus and runs init, and onPause undoes both. Speaker callbacks
 * from off the UI thread pass through mHandler to updateUI. updateUI rebuilds the adapter only
 * when the speaker is idle and browsing favorites. A tap opens the row's id on the speaker, and a
 * long press offers to store the row as an internet-radio preset.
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

public class RadioFavoritesFragment extends Fragment implements IntrDataChangeNotifier {
    private static final String TAG = RadioFavoritesFragment.class.getSimpleName();

    private ListView mListBrowse;
    private MediaBrowsedItemAdapter mCurrentBrowsedItemAdapter;
    private JBACurrentBrowsedItems mCurrentBrowsedItems;

    private JBASpeaker mJbaSpeaker;

    // EventBus
    private EventBus bus = EventBus.getDefault();


    static RadioFavoritesFragment newInstance() {
        return new RadioFavoritesFragment();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                handleBrowsedItemClick(position);
            } catch (Exception ex) {
                // On any failure the adapter is rebuilt from the speaker.
                updateBrowseAdpter();
            }
        }
    };


    /**
     * Only an id of -1 blocks the command here. Rows named "- empty -" and directories are not
     * filtered, unlike on the station page. Exceptions, for example from a null adapter, go to the
     * click listener.
     */
    private void handleBrowsedItemClick(int pos) throws Exception {
        JBABrowsedItem browsedItem = mCurrentBrowsedItemAdapter.getItem(pos);
        if(browsedItem.getId() != -1) {
            TreVoloUtility.sendGAData(mJbaSpeaker, "Radio_Station_Browse");
            mJbaSpeaker.sendFolderBrowseCommand(
                    browsedItem.getId());
        }
    }

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.v(TAG, "onItemLongClick position:" + position);

            JBABrowsedItem browsedItem = mCurrentBrowsedItemAdapter.getItem(position);
            // Any row with a real id, directories included, can open the preset dialog. The row is
            // stored as an internet-radio song preset keyed by its list position.
            if (browsedItem.getId() != -1) {
                TreVoloUtility.showPresetDialog(getActivity(),
                        false,
                        mJbaSpeaker,
                        position,
                        TreVoloConstants.PRESET_INTERNET_RADIO,
                        TreVoloConstants.PRESET_TYPE_SONG,
                        browsedItem.getName());
            }
            // Returning true consumes the long press, so a normal click never follows it.
            return true;
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListBrowse = (ListView) view.findViewById(R.id.list_radio_favorite);
        mListBrowse.setOnItemClickListener(mOnItemClickListener);
        mListBrowse.setOnItemLongClickListener(mOnItemLongClickListener);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio_favorite, container, false);

        return view;


    }

    /**
     * Rebuilds the list if the speaker is on favorites, then shows or hides the loading dialog
     * according to isBusy. Exceptions, such as a non-numeric browse id, are only logged.
     */
    private void init() {
        try {
            updateBrowseAdpter();

            // Fetched after the adapter is rebuilt; the click handlers read the adapter's own rows.
            mCurrentBrowsedItems = mJbaSpeaker.getCurrentBrowsedItem();
            TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.toString());
        }
    }


    /**
     * Bound to the looper of the constructing thread, which is the main thread in RadioFragment,
     * so updateUI runs there. Messages that arrive after the fragment is detached are dropped.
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
     * There is no title to refresh on this page, so it only syncs the loading dialog with isBusy
     * and rebuilds the list.
     */
    public void updateUI() {
        TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);

        updateBrowseAdpter();
    }

    private void updateBrowseAdpter() {
        // The list is rebuilt only when the speaker is idle, not on screen "89", and browsing the
        // favorites root. Otherwise the previous adapter stays in place.
        if (!mJbaSpeaker.isBusy()
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")
                && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.FAVORITES_CBID) {

            // The rows are copied into a snapshot list. A failure partway through keeps the rows
            // already copied.
            ArrayList<JBABrowsedItem> browsedList = new ArrayList<>();

            try {

                for (int i = 0; i < mJbaSpeaker.getBrowsedItemList().size(); i++) {
                    browsedList.add(mJbaSpeaker.getBrowsedItemList().get(i));
                }

            } catch (Exception ex) {
                LogUtils.e(TAG, ex.toString());
            }

            // Favorites use the same PRESET_INTERNET_RADIO preset type as the station page.
            mCurrentBrowsedItemAdapter = new MediaBrowsedItemAdapter(getActivity(), browsedList,
                    mJbaSpeaker, TreVoloConstants.PRESET_INTERNET_RADIO);
            mListBrowse.setAdapter(mCurrentBrowsedItemAdapter);
        }
    }

    /**
     * Unlike the station page, there is no isRegistered check here. That works because onPause
     * always unregisters, so every resume follows an unregister or the first start.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mJbaSpeaker != null) {
            mJbaSpeaker.addNotifier(this);
            init();
        }


        bus.register(this);

    }

    /**
     * Unregisters before super.onPause, so a pausing fragment gets no further bus events or
     * speaker callbacks. The speaker's notifier list is edited directly.
     */
    @Override
    public void onPause() {
        // unregister bus
        bus.unregister(this);
        // onResume adds the notifier again.
        if (mJbaSpeaker != null) {
            mJbaSpeaker.getNotifiers().remove(this);
        }

        super.onPause();
    }

    public void setSpeaker(JBASpeaker speaker) {
        mJbaSpeaker = speaker;
    }

    /**
     * Only a "browse" change on the favorites root, outside screens "89" and "100", with a browse
     * page above 1, schedules a refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        // Non ui thread!
        if (TextUtils.equals(mJbaSpeaker.getDataChangeType(), "browse")
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")
                && !TextUtils.equals(mJbaSpeaker.getScreenId(), "100")
                && (mJbaSpeaker.getBrowsePage() > 1)
                && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.FAVORITES_CBID) {

            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * EventBus delivers on the posting thread, so the repaint runs on the UI thread. It redraws
     * the current rows without fetching from the speaker.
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
}
