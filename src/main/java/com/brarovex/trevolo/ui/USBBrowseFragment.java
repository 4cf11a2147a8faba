/*
 * Shows the folder listing of a USB source held by a JBASpeaker, lets the user browse into
 * folders, and opens a preset dialog on long press. setSpeaker must be called before onResume,
 * which then makes the fragment the speaker's notifier and fills the list from the speaker's
 * browsed item list. Later speaker callbacks arrive in notifyDataSetChanged, which posts to
 * mHandler so that the list, title, progress dialog and menu type are refreshed on the handler's
 * looper. EventBus messages, received between onStart and onStop, either reset browsing to the top
 * folder or redraw the current rows.
 */
package com.brarovex.trevolo.ui;

import android.content.DialogInterface;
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

public class USBBrowseFragment extends Fragment implements IntrDataChangeNotifier {
    private static final String TAG = USBBrowseFragment.class.getSimpleName();

    /**
     * Default EventBus instance: the fragment registers with it in onStart, unregisters in onStop,
     * and posts menu-type changes on it.
     */
    private EventBus bus = EventBus.getDefault();
    /**
     * Set only through setSpeaker. When it is null, onResume does nothing and the home event is
     * ignored, but updateUI and notifyDataSetChanged read it without a check, so they need it set.
     */
    private JBASpeaker mJbaSpeaker;

    private ListView mListBrowse;
    private TextView mNoFileTv;

    /**
     * Replaced on each updateBrowseAdpter call that has rows to show. It stays null until the
     * first such call, which is why the redraw event checks it.
     */
    private MediaBrowsedItemAdapter mCurrentBrowsedItemAdapter;
    private JBACurrentBrowsedItems mCurrentBrowsedItems;

    /**
     * Takes no arguments, so the speaker still has to be given through setSpeaker.
     */
    static USBBrowseFragment newInstance() {
        return new USBBrowseFragment();
    }

    public USBBrowseFragment() {
    }

    /**
     * The position indexes the rows the adapter shows. Exceptions propagate to the click listener,
     * which rebuilds the adapter.
     */
    private void handleBrowsedItemClick(int pos) throws Exception{
        // Reads the row from the adapter built by updateBrowseAdpter. A row whose id is -1 is
        // skipped and no command is sent.
        JBABrowsedItem browsedItem = mCurrentBrowsedItemAdapter.getItem(pos);
        if(browsedItem .getId() != -1){
            LogUtils.v(TAG, "handleBrowsedItemClick browseditem id:", browsedItem.getId());
            TreVoloUtility.sendGAData(mJbaSpeaker, "USB_Browse");
            // Nothing is redrawn here; only callers of updateBrowseAdpter rebuild the list.
            mJbaSpeaker.sendFolderBrowseCommand(browsedItem.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.v(TAG, "onResume mJbaSpeaker:", mJbaSpeaker);
        // onResume can run before setSpeaker. In that case the list keeps whatever it showed and
        // the fragment receives no speaker notifications.
        if(mJbaSpeaker != null){
            /* Set JBASpeaker's notifier to this fragment */
            mJbaSpeaker.setNotifier(this);
            init();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEvent is delivered only while the fragment is
        // started.
        bus.register(this);
    }

    @Override
    public void onStop() {
        bus.unregister(this);
        super.onStop();
    }

    /**************************************************/
    /************    Eventbus Event    ****************/
    /**************************************************/
    @SuppressWarnings("unused")
    public void onEvent(MessageEvent event) {
        if(event.getMessageEvent().equals("busevent_menu_home") && mJbaSpeaker != null){
            /* Move to top folder tree */
            mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
            mJbaSpeaker.sendMediaBrowseCommand(JBASpeakerConstants.USB_CBID);
        }
        // Both events only redraw the existing adapter rows; they do not rebuild the list from the
        // speaker.
        if(event.getMessageEvent() == "BUSEVENT_SET_PRESET_UPDATE" ||
                event.getMessageEvent() == "BUSEVENT_UPDATE_BROWSE_VIEW_UI"){
            /* Update the browse list UI*/
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mCurrentBrowsedItemAdapter != null)
                        mCurrentBrowsedItemAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Runs from mHandler in this order: title, then the progress dialog tied to the speaker's busy
     * state, then a full rebuild of the list.
     */
    private void updateUI(){
        updateBrowseScreen();
        /* Handle progress bar UI */
        TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);
        updateBrowseAdpter();
    }

    /**
     * The host receives the menu type as the message's extra int data. This fragment never touches
     * the menu itself.
     */
    private void updateMenuItem(int menutype){
        /* Handle menu item UI */
        MessageEvent msgEvent = new MessageEvent("busevent_menu_change_menutype");
        msgEvent.setExtraIntData(menutype);
        bus.post(msgEvent);
    }

    private void updateBrowseScreen(){
        // The title is taken from the speaker only when it is idle and its screen id is not "89".
        // Otherwise the current title stays.
        if (!mJbaSpeaker.isBusy() && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")) {
            getActivity().setTitle(mJbaSpeaker.getTitle());
        }
    }

    /**
     * Copies the speaker's browsed list into a fresh ArrayList, then either shows the no-file text
     * or installs a new adapter. If reading throws part way through, the rows copied so far are
     * still used. Example: a single row named "Volume 1" on browse page 0 shows mNoFileTv and
     * hides the list; the same row on page 1 is shown as a normal row.
     */
    private void updateBrowseAdpter(){
       /* Update browse adpter */
        ArrayList<JBABrowsedItem> browsedList = new ArrayList<JBABrowsedItem>();
        try{
            for (int i = 0; i < mJbaSpeaker.getBrowsedItemList().size(); i++)
            {
                JBABrowsedItem jbaBrowsedItem = mJbaSpeaker.getBrowsedItemList().get(i);
                /* Add all browsed list item to list */
                browsedList.add(jbaBrowsedItem);
            }
        }catch(Exception e){
            LogUtils.e(TAG, e.toString());
        }
        // The check needs exactly one row. An empty list fails it and shows an empty list view
        // rather than the no-file text. In that branch the previous adapter stays in
        // mCurrentBrowsedItemAdapter.
        if (browsedList.size() == 1 && browsedList.get(0).getName().equalsIgnoreCase("Volume 1") && mJbaSpeaker.getBrowsePage() == 0) {
            /* No USB */
            mNoFileTv.setVisibility(View.VISIBLE);
            mListBrowse.setVisibility(View.GONE);
        } else {
            mNoFileTv.setVisibility(View.GONE);
            mListBrowse.setVisibility(View.VISIBLE);

            /* Add data to list */
            mCurrentBrowsedItemAdapter = new MediaBrowsedItemAdapter(getActivity(), browsedList, mJbaSpeaker, TreVoloConstants.PRESET_USB);
            mListBrowse.setAdapter(mCurrentBrowsedItemAdapter);
            /* Update dynamically */
            mCurrentBrowsedItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any exception from the click, for example from reading the row or sending the command, is
     * answered by rebuilding the list from the speaker's current data.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try{
                handleBrowsedItemClick(position);
            } catch (Exception e) {
                updateBrowseAdpter();
            }
        }
    };

    /**
     * Always consumes the long press. Image files get a wrong-type alert and no preset dialog.
     * Other rows whose id is not -1 open the preset dialog.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.v(TAG, "onItemLongClick position:", position);

            JBABrowsedItem browsedItem = mCurrentBrowsedItemAdapter.getItem(position);

            if (browsedItem .getId() != -1) {

                if(TreVoloUtility.isImageFile(browsedItem.getName())){
                    TreVoloUtility.showAlertDialog(getActivity(),
                            getActivity().getString(R.string.type_wrong),
                            null,
                            getActivity().getString(android.R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            },
                            null,
                            false);
                    return true;
                }

                // Directory rows map to the folder preset type, playable rows to the song type,
                // and any other type to 0. The chain below always replaces this starting value.
                int presetType = TreVoloConstants.PRESET_TYPE_FOLDER;
                if(browsedItem.getType() == JBASpeakerConstants.TYPE_DIRECTORY)
                    presetType = TreVoloConstants.PRESET_TYPE_FOLDER;
                else if(browsedItem.getType() == JBASpeakerConstants.TYPE_PLAYABLE)
                    presetType = TreVoloConstants.PRESET_TYPE_SONG;
                else
                    presetType = 0;

                // Passes the list position, not the item id, together with the USB preset source
                // and the row name.
                TreVoloUtility.showPresetDialog(getActivity(), false, mJbaSpeaker, position, TreVoloConstants.PRESET_USB, presetType, browsedItem.getName());
            }
            return true;
        }
    };

    /**
     * Created together with the fragment, so messages run on that thread's looper.
     * notifyDataSetChanged sends an empty message here to move the refresh onto that looper.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // A message that arrives after the fragment is detached is dropped, because updateUI
            // needs the activity for the title, dialog and adapter.
            if(getActivity() != null){
                updateUI();
                updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_HOME);
            }
            return false;
        }
    });

    /**************************************************/
    /************        Override        **************/
    /**************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_usb_browse, container
                , false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fixed title is set first; updateBrowseScreen later replaces it with the speaker's
        // title when the speaker is idle.
        getActivity().setTitle(R.string.trevolo_usb);

        mListBrowse = (ListView) view.findViewById (R.id.list_media_browse);
        // The listeners read mCurrentBrowsedItemAdapter, which is only filled later, when onResume
        // runs with a speaker.
        mListBrowse.setOnItemClickListener(mOnItemClickListener);
        mListBrowse.setOnItemLongClickListener(mOnItemLongClickListener);
        mNoFileTv = (TextView) view.findViewById(R.id.no_file_tv);
    }

    /**
     * The adapter is built before the current browsed items are captured; click handling uses the
     * adapter's rows. Any failure is logged and the UI stays as it was.
     */
    private void init(){
        try{
            // Same steps as updateUI except the menu update; an exception at any step skips the
            // steps after it.
            updateBrowseAdpter();
            mCurrentBrowsedItems = mJbaSpeaker.getCurrentBrowsedItem();
            updateBrowseScreen();
            /* Handle progress bar UI */
            TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);
        }catch(Exception e){
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Takes effect for notifications only at the next onResume, which is where the fragment
     * becomes the speaker's notifier.
     */
    public void setSpeaker(JBASpeaker jbaSpeaker) {
        mJbaSpeaker = jbaSpeaker;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes only for "browse" data changes, outside screen ids "89" and "100", past page
        // 1, and when the browse id equals USB_CBID. Example: page 2 with browse id USB_CBID sends
        // a message; page 0 or 1 sends nothing.
        if (TextUtils.equals(mJbaSpeaker.getDataChangeType(), "browse") &&
                !TextUtils.equals(mJbaSpeaker.getScreenId(), "89") &&
                !TextUtils.equals(mJbaSpeaker.getScreenId(), "100")) {
            int page = mJbaSpeaker.getBrowsePage();
            if (page > 1) {
                // The browse id is parsed as a decimal integer. A non-numeric id throws
                // NumberFormatException out of this callback.
                int browseId = Integer.valueOf(mJbaSpeaker.getBrowseId());
                if (browseId == JBASpeakerConstants.USB_CBID) {
                    // Only an empty message is sent; the handler ignores its content and rebuilds
                    // from the speaker's state.
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    }
}
