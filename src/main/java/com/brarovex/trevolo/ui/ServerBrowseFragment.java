/*
 * Shows a media server's browse list for one speaker and lets the user open folders or save rows
 * as presets. The speaker must be passed in through setSpeaker before the fragment resumes.
 * onResume then makes the fragment the speaker's notifier and builds the list from the speaker's
 * current browse data. Clicks send browse commands to the speaker. When the speaker reports browse
 * data through notifyDataSetChanged, a handler message rebuilds the title, the empty text, the
 * progress dialog, any speaker message and the adapter. Menu refresh and home requests arrive as
 * event bus messages between onStart and onStop.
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

public class ServerBrowseFragment extends Fragment implements IntrDataChangeNotifier{
    private static final String TAG = ServerBrowseFragment.class.getSimpleName();
    private EventBus bus = EventBus.getDefault();
    private JBASpeaker mJbaSpeaker;
    private ListView mListBrowse;
    private TextView mEmptyText;
    private MediaBrowsedItemAdapter mCurrentBrowsedItemAdapter;

    private JBACurrentBrowsedItems mCurrentBrowsedItems;

    static ServerBrowseFragment newInstance() {
        return new ServerBrowseFragment();
    }

    /**
     * handle browsed item click
     * @throws Exception
     */
    private void handleBrowsedItemClick(int pos) throws Exception{
        // Position indexes the rows the adapter shows.
        JBABrowsedItem jbaBrowsedItem = mCurrentBrowsedItemAdapter.getItem(pos);
        // Rows whose id is -1 send nothing. Any other id is reported through sendGAData and then
        // sent to the speaker as a folder browse command.
        if(jbaBrowsedItem.getId() != -1){
            TreVoloUtility.sendGAData(mJbaSpeaker, "MediaServer_Browse");
            mJbaSpeaker.sendFolderBrowseCommand(jbaBrowsedItem.getId());
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try{
                handleBrowsedItemClick(position);
            }catch(Exception e){
                // Any failure is answered by reloading the list from the speaker.
                updateBrowseAdpter();
            }
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.v(TAG, "onItemLongClick position:", position);
            JBABrowsedItem jbaBrowsedItem = mCurrentBrowsedItemAdapter.getItem(position);

            // The same -1 rule applies as for a click. A directory becomes a folder preset and a
            // playable item becomes a song preset; any other type leaves presetType at 0.
            // Returning true consumes the press, so no click follows it.
            if(jbaBrowsedItem.getId() != -1){
                int presetType = 0;
                if(jbaBrowsedItem.getType() == JBASpeakerConstants.TYPE_DIRECTORY){
                    presetType = TreVoloConstants.PRESET_TYPE_FOLDER;
                }
                else if(jbaBrowsedItem.getType() == JBASpeakerConstants.TYPE_PLAYABLE){
                    presetType = TreVoloConstants.PRESET_TYPE_SONG;
                }
                TreVoloUtility.showPresetDialog(getActivity(), false, mJbaSpeaker, position, TreVoloConstants.PRESET_UPNP,
                        presetType, jbaBrowsedItem.getName());
            }
            return true;
        }
    };

    /**
     * Messages from notifyDataSetChanged are handled on the thread that created the fragment, so
     * the views are updated there rather than inside the speaker callback. The activity check
     * skips the work once the fragment is detached.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if(getActivity() != null) {
                updateUI();
                updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_HOME);
            }
            return false;
        }
    });

    @Override
    public void onResume() {
        // If the fragment resumes before setSpeaker is called, it has no speaker, so it registers
        // no notifier and builds no list until the next resume.
        super.onResume();
        /* check if the saved speaker is not null */
        if(mJbaSpeaker != null){
            /* Send the reference to speaker for information call backs */
            mJbaSpeaker.setNotifier(this);
            init();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, hence the check. onStop undoes
        // this, so events arrive only while the fragment is started.
        if (!bus.isRegistered(this))
            bus.register(this);
    }

    @Override
    public void onStop() {
        bus.unregister(this);
        super.onStop();
    }

    /**
     * EventBus
     * @param event :
     */
    public void onEvent(MessageEvent event) {
        // Refresh asks the speaker for the list again. Home is not handled here; it is relayed as
        // a separate bus event for another subscriber.
        if (event.getMessageEvent().equals("busevent_menu_refresh")) {
            refresh();
        }
        else if (event.getMessageEvent().equals("busevent_menu_home")) {
            MessageEvent msgevent = new MessageEvent("busevent_main_to_serverhome");
            bus.post(msgevent);
        }
        // When preset is set, update the UI
        else if(event.getMessageEvent() == "BUSEVENT_SET_PRESET_UPDATE"
                || event.getMessageEvent() == "BUSEVENT_UPDATE_BROWSE_VIEW_UI"){
            // EventBus calls onEvent on the posting thread, so the redraw is moved to the UI
            // thread. It only redraws the rows already in the adapter and gets no new data from
            // the speaker.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mCurrentBrowsedItemAdapter != null)
                        mCurrentBrowsedItemAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Request the media server browse list again
     */
    private void refresh(){
        if(mJbaSpeaker != null){
            // The parse type is set before the browse command goes out, so it is in place when the
            // reply comes back. The loading dialog shown afterwards is closed by updateUI once the
            // speaker is no longer busy.
            mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
            mJbaSpeaker.sendMediaBrowseCommand(JBASpeakerConstants.MEDIA_SERVER_CBID);
            TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", true);
        }
    }

    /**
     * update browse screen and adapter data
     */
    private void updateUI(){
        updateBrowseScreen();
        // The dialog follows the busy flag: it is shown while the speaker is busy and hidden
        // otherwise.
        TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);
        showSpeakerMsg();
        updateBrowseAdpter();
    }

    private void showSpeakerMsg() {
        if (mJbaSpeaker.isMsg()) {
            TreVoloUtility.showAlertDialog(getActivity(), mJbaSpeaker.getSpeakerMsg(),
                    getString(R.string.messge_title), getString(android.R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TreVoloUtility.dismissDialog(dialog);
                        }
                    }, null, true);
        }
    }

    private void updateMenuItem(int menutype){
        MessageEvent event = new MessageEvent("busevent_menu_change_menutype");
        event.setExtraIntData(menutype);
        bus.post(event);
    }

    private void updateBrowseScreen(){
        /* Set the screen title as the Media Server name */
        if(!mJbaSpeaker.isBusy() && !TextUtils.equals(mJbaSpeaker.getScreenId(), "89")) {
            if (TextUtils.equals(mJbaSpeaker.getTitle(), "Media Server")) {
                getActivity().setTitle(R.string.trevolo_media_server);
            } else {
                getActivity().setTitle(mJbaSpeaker.getTitle());
            }
        }
        // && binds tighter than ||, so any page other than 1 hides the empty text, and page 1
        // hides it only when the saved item set has entries. For example, page 2 with no items
        // hides it, and page 1 with zero items shows it.
        if(mCurrentBrowsedItems != null && mCurrentBrowsedItems.getBrowsedList().size() != 0
                || mJbaSpeaker.getBrowsePage() != 1){
            mEmptyText.setVisibility(View.GONE);
        }else{
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    private void updateBrowseAdpter(){
        // A fresh copy and a fresh adapter are made on each call, so the adapter holds its own
        // list. If reading the speaker's list throws, the items copied so far are kept and the
        // rest are dropped.
        ArrayList<JBABrowsedItem> browsedList = new ArrayList<JBABrowsedItem>();
        try {
            for(int i = 0; i < mJbaSpeaker.getBrowsedItemList().size(); i++){
                JBABrowsedItem jbaBrowsedItem = mJbaSpeaker.getBrowsedItemList().get(i);
                browsedList.add(jbaBrowsedItem);
            }
        } catch (Exception e) {
            LogUtils.e(TAG,e.toString());
        }

        mCurrentBrowsedItemAdapter = new MediaBrowsedItemAdapter(getActivity(), browsedList, mJbaSpeaker, TreVoloConstants.PRESET_UPNP);
        int page = mJbaSpeaker.getBrowsePage();
        if(page == 1){
            mCurrentBrowsedItemAdapter.showServerOperation(true);
        }else{
            mCurrentBrowsedItemAdapter.showServerOperation(false);
        }
        mListBrowse.setAdapter(mCurrentBrowsedItemAdapter);
        int position = mJbaSpeaker.getCurrentPosition();
        // The selection is one row before the speaker's current position; for example, position 5
        // selects index 4.
        mListBrowse.setSelection(position - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_browse, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.trevolo_media_server);
        mListBrowse = (ListView) view.findViewById(R.id.list_media_browse);
        mListBrowse.setOnItemClickListener(mOnItemClickListener);
        mListBrowse.setOnItemLongClickListener(mOnItemLongClickListener);
        mEmptyText = (TextView) view.findViewById(R.id.txt_empty);
    }

    /**
     * Method to initialize the global elements
     */
    private void init(){
        try{
            updateBrowseAdpter();
            // The item set is saved after the adapter is built and before the screen update, so
            // the empty-text check sees it. Any exception is logged, and the rest of init is
            // skipped.
            mCurrentBrowsedItems = mJbaSpeaker.getCurrentBrowsedItem();
            updateBrowseScreen();
            TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);
        }catch (Exception e) {
            LogUtils.e(TAG,e.toString());
        }
    }

    /**
     * Method to save the selected speaker object
     * @param speaker : JBASpeaker speaker object selected by user
     */
    public void setSpeaker(JBASpeaker speaker){
        mJbaSpeaker = speaker;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only browse changes cause a redraw. The screen id must be neither 89 nor 100, the page
        // must be above 0, and the browse id, parsed with Integer.valueOf, must equal the media
        // server container id. A browse id that is not a number throws NumberFormatException here.
        if(TextUtils.equals(mJbaSpeaker.getDataChangeType(), "browse")){
            if(!TextUtils.equals(mJbaSpeaker.getScreenId(), "89")
                    && !TextUtils.equals(mJbaSpeaker.getScreenId(), "100")) {
                int page = mJbaSpeaker.getBrowsePage();
                if (page > 0 && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.MEDIA_SERVER_CBID) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    }
}
