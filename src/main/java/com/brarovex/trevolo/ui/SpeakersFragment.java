/*
 * Shows the discovered speakers and speaker zones as one list, ordered so that each zone's master
 * is followed by its clients and then by the speakers in no zone. From that list the user opens a
 * speaker, controls playback, sets volumes, and creates, edits or deletes zones. onViewCreated and
 * refreshList load speakers and zones from the controller singletons, and convertToNewOrder builds
 * the parallel lists mOrderSpeakerList and mMasterClientCheckList, which the adapter and every
 * position-based handler index. The fragment talks to the activity only through the default
 * EventBus, both receiving and posting named MessageEvents. Speaker change callbacks are deferred
 * through HandlerTask until the UPnP refresh ends, and zone changes run on worker threads behind a
 * loading dialog guarded by a timer and isTimerRequired.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MagicTextLengthWatcher;
import com.brarovex.trevolo.utility.MainSingleton;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.manager.JBAUpnpManager;
import com.microchip.ja.android.manager.JBAZone;
import com.microchip.ja.android.manager.JBAZoneManager;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBAZoneInfo;
import com.microchip.ja.android.utility.JBACommonUtility;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SpeakersFragment extends Fragment implements IntrDataChangeNotifier, TreVoloDeviceAdapter.OnSpeakerItemClickListener, View.OnClickListener, TreVoloDeviceAdapter.OnZoneMenuItemClickListener{

    private static final String TAG = SpeakersFragment.class.getSimpleName();
    private ListView listSpeakers;
    private ImageView mAddButton;
    private TextView mEmptySpeakerView;
    private RelativeLayout mMainLayout;
    /**
     * Parallel to mOrderSpeakerList: entry i holds MASTERSPEAKER_ZONE, CLIENTSPEAKER_ZONE or
     * NONE_ZONE for the speaker at position i. Both lists are cleared and refilled together in
     * convertToNewOrder, and handlers read them with the same index, so they must never be changed
     * separately.
     */
    private ArrayList<Integer> mMasterClientCheckList;
    /**
     * Display order shared with the adapter: each zone's master, then that zone's clients, then
     * every speaker in no zone. List positions from click callbacks index into this list.
     */
    private ArrayList<JBASpeaker> mOrderSpeakerList;
    private SelectZoneSpeakersAdapter mSelectAdapter;
    private TreVoloDeviceAdapter mSpeakerAdapter;
    private SpeakerInfoFragment mSpeakerInfoFragment;
    /**
     * Holds the controller's speakers with the zones appended, so it contains JBAZone entries as
     * well as plain speakers. This is why convertToNewOrder filters with instanceof.
     */
    private ArrayList<JBASpeaker> mSpeakerList;
    /**
     * Fallback timer that hides the loading dialog after ten seconds if showSpeakerView has not
     * already done so.
     */
    private Timer mTimer;
    private Toast mToast;
    private VolumeAdapter mVolumeAdapter;
    private AlertDialog mVolumeDialog;
    /**
     * Auto-dismiss timer for the volume dialog, scheduled three seconds ahead by restartTimer.
     */
    private Timer mVolumeTimer;
    private WifiManager mWifiManager;
    private JBAZoneInfo mZoneInfo;
    private ArrayList<JBAZone> mZoneList = new ArrayList<>();
    /**
     * Set to true whenever a refresh or zone operation starts. Whichever of showSpeakerView or the
     * mTimer task runs first clears it and hides the loading dialog, so each refresh hides the
     * dialog only once.
     */
    private boolean isTimerRequired = true;
    /**
     * Cleared while the user drags a volume seek bar, so that updateVolumeSeekBar does not redraw
     * the rows under the finger. It is set again when the drag ends.
     */
    private boolean isSeekUpdate = true;
    private EventBus bus = EventBus.getDefault();
    /**
     * Set by the seek bar callbacks and read by the volume timer task, which postpones dismissal
     * once more instead of closing the dialog while the user is adjusting.
     */
    private boolean isMovingSeekbar = false;

    /**
     * Negative button handler for the create-zone dialog; it only dismisses. Positive buttons are
     * wired after show() so that failed validation can keep the dialog open.
     */
    private DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TreVoloUtility.dismissDialog(dialog);
        }
    };

    /**
     * Negative button handler for the edit variant of the select-zone dialog; it behaves the same
     * as mDialogClickListener.
     */
    private DialogInterface.OnClickListener mDialogEditClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TreVoloUtility.dismissDialog(dialog);
        }
    };

    static SpeakersFragment newInstance() {
        return new SpeakersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_trevolospeakers, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(R.string.trevolo_speaker);
        mMainLayout = (RelativeLayout) view.findViewById(R.id.speakers_mainlayout);
        mSpeakerList = JBASpeakerController.getInstance().getSpeakers();
        mZoneList = JBAZoneController.getInstance().getZoneList();
        // Zones are appended after the speakers, so this list mixes plain speakers and JBAZone
        // entries, which convertToNewOrder separates again.
        mSpeakerList.addAll(mZoneList);
        // Both ordering lists must exist before convertToNewOrder runs, since it only clears and
        // refills them. The adapter then receives these same list objects, so later refills reach
        // it without creating new lists.
        mMasterClientCheckList = new ArrayList<Integer>();
        mOrderSpeakerList = new ArrayList<JBASpeaker>();
        convertToNewOrder(mSpeakerList, mZoneList);
        mSpeakerAdapter = new TreVoloDeviceAdapter(getActivity(), R.layout.list_speaker_item, mSpeakerList,mZoneList,mOrderSpeakerList,mMasterClientCheckList);
        mSpeakerAdapter.setSpeakerItemClickListener(this);
        mSpeakerAdapter.setMenuItemClickListener(this);
        listSpeakers = (ListView)view.findViewById(R.id.list_speakers);
        listSpeakers.setAdapter(mSpeakerAdapter);
        mEmptySpeakerView = (TextView)view.findViewById(R.id.speaker_empty_text);
        mAddButton = (ImageView)view.findViewById(R.id.add_speaker_icon);
        mAddButton.setOnClickListener(this);

        // Registration runs after ordering because setSpeakerNotifier walks mOrderSpeakerList,
        // which is empty until convertToNewOrder has filled it.
        setSpeakerNotifier();
        setZoneNotifier();
    }

    /**
     * Refills every list in place from the controllers, so the references the adapter holds stay
     * valid. It then registers this fragment as notifier on any new speakers and redraws. Because
     * it ends with notifyDataSetChanged it has to run on the UI thread, which is why the event and
     * task callers post it there.
     */
    private void refreshList(){
        ArrayList<JBASpeaker> speakerList = JBASpeakerController.getInstance().getSpeakers();
        mSpeakerList.clear();
        mSpeakerList.addAll(speakerList);
        mZoneList.clear();
        mZoneList.addAll(JBAZoneController.getInstance().getZoneList());
        // Zones are again appended after the speakers, matching onViewCreated, before the order is
        // rebuilt.
        mSpeakerList.addAll(mZoneList);
        convertToNewOrder(mSpeakerList,mZoneList);
        setSpeakerNotifier();
        setZoneNotifier();
        mSpeakerAdapter.updateItems(mSpeakerList,mZoneList,mOrderSpeakerList,mMasterClientCheckList);
        mSpeakerAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the display order. Example: zone Z1 with master A and clients B and C, and
     * speakerList [A,B,C,D,E,Z1]. The zone loop gives [A,B,C] marked [MASTER,CLIENT,CLIENT]. The
     * second loop skips Z1 as a zone and skips A, B and C as already present, then appends D and E
     * as NONE, giving [A,B,C,D,E].
     */
    private void convertToNewOrder(ArrayList<JBASpeaker> speakerList, ArrayList<JBAZone> zoneList) {
        mMasterClientCheckList.clear();
        mOrderSpeakerList.clear();
        int i;
        for(i = 0 ; i < zoneList.size() ; i++){
            mOrderSpeakerList.add(zoneList.get(i).getMasterSpeaker());
            mMasterClientCheckList.add(TreVoloConstants.MASTERSPEAKER_ZONE);
            ArrayList<JBASpeaker> clientList = zoneList.get(i).getClientSpeakerList();
            for(int j = 0 ; j < clientList.size() ; j++){
                mOrderSpeakerList.add(clientList.get(j));
                mMasterClientCheckList.add(TreVoloConstants.CLIENTSPEAKER_ZONE);
            }
        }

        for(i = 0 ; i < speakerList.size() ; i++){
            // Zone entries are skipped here, and speakers already placed as a master or client are
            // skipped through contains (which uses JBASpeaker.equals), so each speaker appears
            // once.
            if(!(speakerList.get(i) instanceof JBAZone)){
                if(!mOrderSpeakerList.contains(speakerList.get(i))){
                    mOrderSpeakerList.add(speakerList.get(i));
                    mMasterClientCheckList.add(TreVoloConstants.NONE_ZONE);
                }
            }
        }

        // getFreeSpeakers recounts the NONE_ZONE entries built above. Fewer than two free speakers
        // cannot form a new zone, since the select dialog rejects a one-speaker selection, so the
        // link-group action is disabled in that case.
        if(getFreeSpeakers().isEmpty() || getFreeSpeakers().size() == 1){
            MessageEvent event = new MessageEvent("busevent_link_group_disabled");
            bus.post(event);
        }
        else{
            MessageEvent event = new MessageEvent("busevent_link_group_enabled");
            bus.post(event);
        }
    }

    public void onStart(){
        super.onStart();
        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception when a subscriber is already registered.
        if(!bus.isRegistered(this))
            bus.register(this);

    }

    public void onStop(){
        // Unregistering here means events posted while the fragment is stopped are not delivered;
        // onStart registers again.
        bus.unregister(this);
        super.onStop();
    }

    public void onResume(){
        super.onResume();
        MainSingleton.getInstance(getActivity()).setWaitForPlay(false);
        MainSingleton.getInstance(getActivity()).setNeedUpdatePreset(true);
        // Fetched before hideOrShowView can run, because that method reads the current SSID from
        // this manager.
        mWifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        // The adapter exists only after onViewCreated, so refreshList runs only when there is
        // something to refill.
        if (mSpeakerAdapter != null){
            refreshList();
        }
        if (JBACommonUtility.isNetworkAvailable(getActivity())){
            JBAUpnpManager.getInstance().pulltoRefreshAction();
        }

        // The navigation drawer is disabled only while this fragment is actually shown.
        if(isVisible()){
            MessageEvent event = new MessageEvent("busevent_nvdrawer_disabled");
            bus.post(event);
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Dispatches on the message name. EventBus delivers onEvent on the thread that posted the
     * event, which is why the data-change branches wrap their list work in runOnUiThread.
     */
    public void onEvent(MessageEvent event){
        // Returning from the speaker info screen: removes that fragment if one is attached and
        // starts a refresh, then restores the title and main layout. It also asks the activity to
        // switch the menu to the refresh type.
        if(event.getMessageEvent().equals("busevent_speakers_back")){
            if(mSpeakerInfoFragment!=null){
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(mSpeakerInfoFragment);
                fragmentTransaction.commit();
                mSpeakerInfoFragment = null;
                refresh();
            }
            getActivity().setTitle(R.string.trevolo_speaker);
            mMainLayout.setVisibility(View.VISIBLE);

            MessageEvent msgevent = new MessageEvent("busevent_menu_change_menutype");
            msgevent.setExtraIntData(TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH);
            bus.post(msgevent);
        }
        else if(event.getMessageEvent().equals("busevent_menu_refresh")){
            refresh();
        }
        else if(event.getMessageEvent().equals("busevent_link_group")){
            handleSpeakerLink();
        }
        else if(event.getMessageEvent().equals("busevent_speaker_details")){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                    hideOrShowView();
                }
            });
        }
        else if(event.getMessageEvent().equals("busevent_zone_details")){
            // A zone detail change only recomputes list visibility; the lists themselves are not
            // rebuilt here.
            hideOrShowView();
        }
        else if(event.getMessageEvent().equals("busevent_data_set_changed")){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                    hideOrShowView();
                }
            });
        }
        else if(event.getMessageEvent().equals("busevent_all_device_removed")){
            // Unlike the two branches above, this branch rebuilds the lists directly on the
            // posting thread.
            handleUpnpStop();
            hideOrShowView();
        }
        else if(TextUtils.equals(event.getMessageEvent(),"busevent_key_volume_down_all")){
            // Hardware volume keys are acted on only while this fragment is visible.
            if(isVisible())
                handleKeyVolume(false);
        }
        else if(TextUtils.equals(event.getMessageEvent(),"busevent_key_volume_up_all")){
            if(isVisible())
                handleKeyVolume(true);
        }
    }

    /**
     * b is true for volume up and false for volume down, as passed from onEvent.
     */
    private void handleKeyVolume(boolean b) {

    }

    /**
     * Cancels any pending dismissal and schedules a new one three seconds ahead. If the seek bar
     * moved in the meantime, the task reschedules itself and clears the flag. Example: a drag at
     * t=1s is seen by the tick at t=3s, which reschedules to t=6s; with no further movement the
     * dialog closes at t=6s.
     */
    private void restartTimer() {
        if (mVolumeTimer != null) {
            mVolumeTimer.cancel();
            mVolumeTimer.purge();
        }
        // Timer(true) runs its task on a daemon thread, which does not keep the process alive.
        mVolumeTimer = new Timer(true);
        mVolumeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isMovingSeekbar) {
                    restartTimer();
                    isMovingSeekbar = false;
                } else {
                    dismissVolumeDialog();
                }
            }
        }, 3000);
    }

    private  void dismissVolumeDialog(){
        if(mVolumeDialog!=null){
            mVolumeDialog.dismiss();
            // Nulling the reference makes later calls, and the check in VolumeAdapter's
            // constructor, see that no dialog is open.
            mVolumeDialog = null;
        }
    }

    /**
     * Builds the volume dialog with one row per ordered speaker. Volume keys pressed while it is
     * open are consumed and only restart the auto-dismiss timer, so the timer starts only after
     * such a key press.
     */
    protected void handleBtnVolumeClick() {
        AlertDialog.Builder volumeDialog = new AlertDialog.Builder(getActivity());
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.volume_setup_list,
                null);
        volumeDialog.setView(convertView);
        volumeDialog.setTitle(getString(R.string.speaker_volume));
        ListView lv = (ListView) convertView.findViewById(R.id.list_volume);
        mVolumeAdapter = new VolumeAdapter();
        lv.setAdapter(mVolumeAdapter);
        mVolumeAdapter.notifyDataSetChanged();
        // Kept in the field so that dismissVolumeDialog and VolumeAdapter can close this dialog
        // later.
        mVolumeDialog = volumeDialog.show();
        mVolumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean isProcess = false;
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    restartTimer();
                    isProcess = true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    restartTimer();
                    isProcess = true;
                }
                // Returning true consumes the volume key, so it is not handled further while the
                // dialog is open.
                return isProcess;
            }
        });

    }

    /**
     * Called from HandlerTask after a data change. It does nothing before the volume dialog has
     * created its adapter, or while a seek bar is being dragged.
     */
    private void updateVolumeSeekBar() {
        // Update the volume seek bars.
        if (mVolumeAdapter != null) {
            if (isSeekUpdate){
                mVolumeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the loading dialog tagged tag_loading and replaces any earlier fallback timer with a
     * new ten-second one. Every caller sets isTimerRequired to true right after this call. If
     * showSpeakerView has not cleared that flag by the time the timer fires, the task clears it
     * and hides the dialog itself.
     */
    private void showRefreshProgressDialog(){
        TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (isTimerRequired){
                    isTimerRequired = false;
                    TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                    // The fragment may have been detached during the ten seconds, so the
                    // visibility update is posted only while an activity is still attached.
                    if (getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideOrShowView();
                            }
                        });
                    }
                }
            }
        }, 10 * 1000);
    }

    /**
     * Shows the empty view when there are no ordered speakers, or when the phone is joined to a
     * network whose SSID contains the unconfigured-speaker prefix. getSSID returns the name
     * wrapped in quotes, and contains still matches inside it. Depends on mWifiManager having been
     * set in onResume.
     */
    private void hideOrShowView(){
        if(mOrderSpeakerList.isEmpty() || mWifiManager.getConnectionInfo().getSSID().contains(JBAConstants.UNCONFIGURED_SPEAKER_WIFI_PREFIX)){
            showEMptySpeakerView();
        }
        else{
            showSpeakerView();
        }
    }

    /**
     * The first time speakers are shown after a refresh, this cancels the fallback timer and hides
     * the loading dialog. isTimerRequired limits that to once per refresh.
     */
    private void showSpeakerView(){
        mEmptySpeakerView.setVisibility(View.GONE);
        listSpeakers.setVisibility(View.VISIBLE);
        if (isTimerRequired){
            isTimerRequired = false;
            if (mTimer!=null){
                try {
                    mTimer.cancel();
                }catch(Exception e){
                    // A failure to cancel is only logged, so the loading dialog is still hidden
                    // below.
                    LogUtils.e(TAG, e.toString());
                }
            }
            TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
        }

    }

    private void showEMptySpeakerView(){
        listSpeakers.setVisibility(View.GONE);
        mEmptySpeakerView.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is set after the dialog is shown; the timer does not fire for ten seconds, so it
     * always sees the new value.
     */
    private void refresh(){
        JBAUpnpManager.getInstance().pulltoRefreshAction();
        showRefreshProgressDialog();
        isTimerRequired = true;
    }

    /**
     * A tap first starts the speaker's TCP tunnel if it is not running, and only a later tap opens
     * the speaker. Free speakers open as non-zone speakers. Zone rows open only when the tapped
     * speaker equals a zone's master, and the zone's SSID is passed along, so a client row opens
     * nothing unless it equals some master.
     */
    private void handleSpeakerSelection(int pos){
        // Positions come from the adapter and can be stale after a rebuild, so they are checked
        // against the current size.
        if(mOrderSpeakerList != null && pos < mOrderSpeakerList.size()){
            JBASpeaker currentSpeaker = mOrderSpeakerList.get(pos);
            if(currentSpeaker != null){
                TreVoloUtility.sendGAData(currentSpeaker, "Speaker");
                if(!currentSpeaker.isSpeakerTcpRunning())
                    currentSpeaker.startTcpTunneling();
                else {
                    if(mMasterClientCheckList.get(pos) == TreVoloConstants.NONE_ZONE){
                        loadSpeakerActivity(false,"",currentSpeaker);
                    }
                    else{
                        for(JBAZone zone:mZoneList){
                            if(zone.getMasterSpeaker().equals(currentSpeaker)){
                                loadSpeakerActivity(true, zone.getSsid(),currentSpeaker);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Opens nothing itself. It posts busevent_main_to_mychannel with the keys zone_speaker,
     * zone_ssid and speaker_uuid, and the receiver of that event does the navigation. Free
     * speakers pass an empty SSID.
     */
    private void loadSpeakerActivity(boolean isZoneSpeaker, String ssid, JBASpeaker currentSpeaker) {
        MessageEvent event = new MessageEvent("busevent_main_to_mychannel");
        Bundle bundle = new Bundle();
        bundle.putBoolean("zone_speaker", isZoneSpeaker);
        bundle.putString("zone_ssid", ssid);
        bundle.putString("speaker_uuid",currentSpeaker.getUuid());
        event.setExtraBundleData(bundle);
        bus.post(event);
    }

    /**
     * Uses the same tunnel and zone gating as handleSpeakerSelection but posts the info event, and
     * it sends no sendGAData record.
     */
    private void handleSpeakerInfoSelection(int pos){
        if(mOrderSpeakerList != null && pos < mOrderSpeakerList.size()){
            JBASpeaker currentSpeaker = mOrderSpeakerList.get(pos);
            if(currentSpeaker != null){
                if(!currentSpeaker.isSpeakerTcpRunning())
                    currentSpeaker.startTcpTunneling();
                else {
                    if(mMasterClientCheckList.get(pos) == TreVoloConstants.NONE_ZONE){
                        loadSpeakerInfo(false,"",currentSpeaker);
                    }
                    else{
                        for(JBAZone zone:mZoneList){
                            if(zone.getMasterSpeaker().equals(currentSpeaker)){
                                loadSpeakerInfo(true, zone.getSsid(),currentSpeaker);
                            }
                        }
                    }

                }
            }
        }
    }

    private void loadSpeakerInfo(boolean isZoneSpeaker, String ssid, JBASpeaker currentSpeaker) {
        // The event name is upper case, unlike the other event names in this class; it must match
        // the receiver's string exactly.
        MessageEvent messageEvent = new MessageEvent("BUSEVENT_MAIN_TO_INFO");
        Bundle bundle = new Bundle();
        bundle.putBoolean("zone_speaker",isZoneSpeaker);
        bundle.putString("zone_ssid",ssid);
        bundle.putString("speaker_uuid",currentSpeaker.getUuid());
        messageEvent.setExtraBundleData(bundle);
        bus.post(messageEvent);

    }

    /**
     * Builds the edit dialog's candidate list for the zone at pos: the master first, then its own
     * clients, then all free speakers. Example: order [A(M),B(C),C(C),D(M),E(C),F(N)], editing A
     * whose clients are B and C, gives [A✓,B✓,C✓,F]. E is left out because it is not in A's client
     * list.
     */
    private void handleSpeakerLinkEdit(int pos) {
        JBAZoneController controller = JBAZoneController.getInstance();
        ArrayList<JBASpeaker> speakerList =  new ArrayList<JBASpeaker>();   // master + its clients + free speakers
        JBASpeaker masterSpeaker = mOrderSpeakerList.get(pos);
        // Zone members are flagged checked and free speakers unchecked before the dialog is built.
        masterSpeaker.setChecked(true);
        speakerList.add(masterSpeaker);
        int speakerZone = mMasterClientCheckList.get(pos);
        if(speakerZone == TreVoloConstants.MASTERSPEAKER_ZONE){
            for(int i = 0 ; i < mOrderSpeakerList.size() ; i++){
                if(mMasterClientCheckList.get(i) == TreVoloConstants.CLIENTSPEAKER_ZONE){
                    for(JBASpeaker s : controller.getZone(masterSpeaker).getClientSpeakerList()){
                        // Clients are matched by MAC address against this zone's own client list,
                        // so clients of other zones are skipped.
                        if(s.getMacAddress().equals(mOrderSpeakerList.get(i).getMacAddress())){
                            mOrderSpeakerList.get(i).setChecked(true);
                            speakerList.add(mOrderSpeakerList.get(i));
                        }
                    }
                }
                else if(mMasterClientCheckList.get(i) == TreVoloConstants.NONE_ZONE){
                    mOrderSpeakerList.get(i).setChecked(false);
                    speakerList.add(mOrderSpeakerList.get(i));
                }
            }
        }
        else{
            // For a row that is not a master, only this error is logged, yet the list still holds
            // that one speaker, so the dialog below opens with it.
            LogUtils.e(TAG,"Cant edit not master speaker!");
        }
        if(!speakerList.isEmpty()){
            TreVoloUtility.sendGAData(masterSpeaker, "Speaker_Group_Edit");
            showSelectZoneDialog(speakerList,masterSpeaker);
        }

    }

    /**
     * Asks for confirmation, tagged tag_confirm. On confirm it shows the loading dialog and
     * deletes the zone by the master's UUID. The speaker is read from the list when confirm is
     * pressed, not when the dialog opens. Unlike deleteZoneAction, the delete call runs in the
     * dialog callback and not on a new thread.
     */
    private void handleSpeakerZoneDelete(final int pos) {
        TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.delete_message), null, getString(R.string.confirm),
                getString(android.R.string.cancel), TreVoloUtility.getDialogBtnClickListener(new DialogCallback() {
                    @Override
                    public void positiveCallback() {
                        showRefreshProgressDialog();
                        isTimerRequired = true;
                        final JBASpeaker masterSpeaker = mOrderSpeakerList.get(pos);
                        JBAZoneManager.getInstance().deletZone(masterSpeaker.getUuid());
                    }

                    @Override
                    public void negativeCallback() {

                    }
                }), "tag_confirm", false);
    }


    private void createZone(ArrayList<JBASpeaker> list, String zoneName) {
        // Stored in a field because the worker thread started by createZoneAction reads mZoneInfo
        // rather than taking it as an argument.
        mZoneInfo = new JBAZoneInfo();
        mZoneInfo.setZoneName(zoneName);
        mZoneInfo.setSpeakerCount(list.size());
        mZoneInfo.setSpeakerList(list);
        createZoneAction();
    }

    /**
     * An empty selection deletes the whole zone; otherwise the selection is applied to the
     * existing zone.
     */
    private void editZone(ArrayList<JBASpeaker> list,final JBAZone zone) {
        if (list.size() == 0){
            deleteZoneAction(zone);
        } else {
            saveZoneAction(list,zone);
        }
    }

    /**
     * Applies the selection to the zone on a worker thread. It adds selected speakers that are
     * neither the master nor a client, and removes clients that were not selected. If the master
     * was not selected, it is removed last. Example: zone A with clients B and C, and selection
     * [A,B,D]: D is added, C is removed, and A stays.
     */
    private void saveZoneAction(final ArrayList<JBASpeaker> list,final JBAZone zone) {
        showRefreshProgressDialog();
        isTimerRequired = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(JBASpeaker s : list){
                    // add speakers which are not in the zone yet
                    if(!(zone.getMasterSpeaker().equals(s) || zone.getClientSpeakerList().contains(s))){
                        LogUtils.d(TAG,"Add speaker to zone : ",s.getUuid());
                        // New members are joined by the zone's SSID, not by the master's UUID.
                        JBAZoneManager.getInstance().addSpeakerToExistingZone(s.getUuid(),zone.getSsid());
                    }
                }
                boolean isRemoveMasterSpeaker = false;
                if(!list.contains(zone.getMasterSpeaker())){
                    isRemoveMasterSpeaker = true;
                }
                for(JBASpeaker cs : zone.getClientSpeakerList()){
                    if(!list.contains(cs)){
                        LogUtils.d(TAG,"Remove client : ", cs.getName());
                        cs.removeSpeakerFromZone(zone.getMasterSpeaker().getUuid());
                    }
                }
                if(isRemoveMasterSpeaker){
                    try {
                        // Gives the add and remove commands above five seconds before the master
                        // itself leaves the zone.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LogUtils.d(TAG,"Remove master");
                    // As with the clients, the master is removed by passing the master's own UUID.
                    zone.getMasterSpeaker().removeSpeakerFromZone(zone.getMasterSpeaker().getUuid());
                }

            }
        }).start();
    }

    private void deleteZoneAction(final JBAZone zone) {
        showRefreshProgressDialog();
        isTimerRequired = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A result of 0 counts as success. The outcome is only logged; the list updates
                // through the usual refresh path.
                int result = JBAZoneManager.getInstance().deletZone(zone.getMasterSpeaker().getUuid());
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, e.toString());
                }
                if (result == 0) {
                    LogUtils.d(TAG,"deleteZone success : ", zone);
                } else {
                    LogUtils.e(TAG, "deleteZone failed : ", zone);
                }
            }
        }).start();
    }

    private void createZoneAction() {
        showRefreshProgressDialog();
        isTimerRequired = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-empty returned list is logged as a failure, with its size.
                ArrayList<JBASpeaker> jbaSpeakers = JBAZoneManager.getInstance().createZone(mZoneInfo);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, e.toString());
                }
                if (!jbaSpeakers.isEmpty()) {
                    LogUtils.e(TAG, "createZone failed list size:", jbaSpeakers.size());
                }
            }
        }).start();
    }

    /**
     * Collects the entries marked NONE_ZONE, in display order. This depends on the two ordering
     * lists being in step.
     */
    private ArrayList<JBASpeaker> getFreeSpeakers(){
        ArrayList<JBASpeaker> speakerList = new ArrayList<>();
        for(int i = 0 ; i < mOrderSpeakerList.size() ; i++){
            if(mMasterClientCheckList.get(i) == TreVoloConstants.NONE_ZONE){
                speakerList.add(mOrderSpeakerList.get(i));
            }
        }
        return speakerList;
    }

    /**
     * Triggered by busevent_link_group. With no free speakers nothing opens; otherwise the select
     * dialog opens in create mode, with no master.
     */
    private void handleSpeakerLink() {
        TreVoloUtility.sendGAData(null,"Speaker_Group");
        ArrayList<JBASpeaker> speakerList = getFreeSpeakers();
        if(!speakerList.isEmpty())
            showSelectZoneDialog(speakerList,null);
    }

    /**
     * With a null master the dialog creates a zone, the name is editable and must be unique. With
     * a master it edits that zone and the name field is disabled. setCancelable(false) leaves the
     * buttons as the only way out, and the positive handler is installed after show() so that
     * failed checks keep the dialog open.
     */
    private void showSelectZoneDialog(final ArrayList<JBASpeaker> list, final JBASpeaker master) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.select_zone_speaker, null);
        dialog.setView(convertView);
        dialog.setTitle(getString(R.string.select_speaker_into_group));
        ListView lv = (ListView) convertView.findViewById(R.id.list_select_zone_speaker);
        EditText et = (EditText) convertView.findViewById(R.id.zone_name);
        et.addTextChangedListener(new MagicTextLengthWatcher(20));

        if(master == null){
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.setNegativeButton(android.R.string.cancel, mDialogClickListener);
            mSelectAdapter = new SelectZoneSpeakersAdapter(getActivity(),R.layout.select_zone_speaker_item,list,et);
        }
        else{
            et.setEnabled(false);
            dialog.setPositiveButton(android.R.string.ok,null);
            dialog.setNegativeButton(android.R.string.cancel, mDialogEditClickListener);
            mSelectAdapter = new SelectZoneSpeakersAdapter(getActivity(),R.layout.select_zone_speaker_item,list,et,master);
        }

        lv.setAdapter(mSelectAdapter);
        mSelectAdapter.notifyDataSetChanged();
        dialog.setCancelable(false);
        final AlertDialog d = dialog.show();
        // Checks run in this order: empty name, then a duplicate name in create mode, then the
        // selection size. A selection of zero or one speaker deletes the zone in edit mode and
        // shows a toast in create mode. Example: create mode with a valid name and one speaker
        // selected shows empty_selectlist and the dialog stays open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(mSelectAdapter.getZoneName())){
                    showAToast(getString(R.string.empty_zone_name));
                }
                else if(master == null && checkZoneNameExist()){
                    showAToast(getString(R.string.same_zone_name));
                }
                else{
                    ArrayList<JBASpeaker> list = mSelectAdapter.getSelectSpeakerList();
                    if(list.isEmpty()){
                        if(master != null){
                            // In edit mode the zone is deleted here directly, without the loading
                            // dialog or a worker thread.
                            JBAZoneManager.getInstance().deletZone(master.getUuid());
                            d.dismiss();
                        }
                        else{
                            showAToast(getString(R.string.empty_selectlist));
                        }
                    }
                    else if(list.size()==1){
                        if(master != null){
                            JBAZoneManager.getInstance().deletZone(master.getUuid());
                            d.dismiss();
                        }
                        else{
                            showAToast(getString(R.string.empty_selectlist));
                        }
                    }
                    else{
                        if(master != null){
                            // The adapter's zone takes the name the adapter reports before
                            // editZone applies the selection.
                            mSelectAdapter.getZone().setZoneName(mSelectAdapter.getZoneName());
                            editZone(list,mSelectAdapter.getZone());
                        }
                        else{
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden explicitly because create mode forced it open
                            // when the dialog was built.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            createZone(list,mSelectAdapter.getZoneName());
                        }
                        d.dismiss();
                    }
                }
            }
        });
        et.forceLayout();

        if(master == null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly. It is only forced
            // in create mode, where the name field is editable.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Reuses one Toast. While the current toast is still shown only its text changes; otherwise,
     * or when getView returns null, a new toast is made. This keeps repeated validation messages
     * from queueing.
     */
    public void showAToast(String st) {
        if (mToast == null || mToast.getView() == null) {
            mToast = Toast.makeText(getActivity(), st, Toast.LENGTH_SHORT);
        } else if (!mToast.getView().isShown()) {
            mToast = Toast.makeText(getActivity(), st, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(st);
        }
        mToast.show();
    }

    private boolean checkZoneNameExist() {
        for (JBAZone zone : JBAZoneController.getInstance().getZoneList()){
            // TextUtils.equals makes this an exact, case-sensitive match against the controller's
            // current zone list.
            if (TextUtils.equals(zone.getZoneName(), mSelectAdapter.getZoneName())){
                return true;
            }
        }
        return false;
    }


    @Override
    public void OnSpeakerItemClicked(int id, int position){
        // Row taps are ignored while a UPnP refresh is running, when positions may not match the
        // list being rebuilt.
        if (JBAUpnpManager.getInstance().isRefreshing() == false){
            switch(id){
                case R.id.speakerInfoLayout:
                    handleSpeakerSelection(position);
                    break;
                case R.id.info_icon:
                    handleSpeakerInfoSelection(position);
                    break;
                case R.id.playpanel_prev_button:
                    mOrderSpeakerList.get(position).sendPrevCommand();
                    break;
                case R.id.playpanel_play_button:
                    mOrderSpeakerList.get(position).sendPlayPauseCommand();
                    break;
                case R.id.playpanel_stop_button:
                    mOrderSpeakerList.get(position).sendStopCommand();
                    break;
                case R.id.playpanel_next_button:
                    mOrderSpeakerList.get(position).sendNextCommand();
                    break;
                case R.id.playpanel_favorite_button:
                    mOrderSpeakerList.get(position).sendFavoriteCommand(getActivity());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by speakers registered through setNotifier, possibly from another thread. HandlerTask
     * waits for any refresh to finish and then redraws on the UI thread.
     */
    @Override
    public void notifyDataSetChanged() {
        HandlerTask task = new HandlerTask();
        task.execute(TreVoloConstants.SPEAKERFRAGMENT_NOTIFY_DATA_SET_CHANGED);
    }

    /**
     * Takes the same deferred path as notifyDataSetChanged but only refreshes the track content of
     * the rows.
     */
    public void doStatusDataChanged() {
        HandlerTask task = new HandlerTask();
        task.execute(TreVoloConstants.SPEAKERFRAGMENT_UPDATE_STATUS_CHANGED);
    }

    private void handleUpnpStop() {
        refreshList();
    }

    /**
     * Registers only the masters of zones; setSpeakerNotifier covers everything in the display
     * order, so masters receive the same notifier twice.
     */
    private void setZoneNotifier() {
        if(mZoneList != null){
            for(JBAZone jbaZone : mZoneList){
                jbaZone.getMasterSpeaker().setNotifier(this);
            }
        }
    }

    private void setSpeakerNotifier(){
        if(mOrderSpeakerList != null ){
            for(int i = 0 ; i < mOrderSpeakerList.size() ; i++){
                mOrderSpeakerList.get(i).setNotifier(this);
            }

        }
    }

    /**
     * doInBackground spins until the UPnP manager stops refreshing, then returns the requested
     * code, and onPostExecute acts on it on the UI thread. execute uses AsyncTask's serial
     * executor, so later tasks queue behind one that is still waiting.
     */
    private class HandlerTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // wait until the UPnP refresh has finished
            while (JBAUpnpManager.getInstance().isRefreshing()){
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the task waited, so nothing is touched
            // without an activity.
            if(getActivity()!=null){
                switch (result) {
                    case TreVoloConstants.SPEAKERFRAGMENT_UPDATE_SPEAKER_DETAILS:
                        refreshList();
                        break;
                    case TreVoloConstants.SPEAKERFRAGMENT_NOTIFY_DATA_SET_CHANGED:
                        mSpeakerAdapter.notifyDataSetChanged();
                        updateVolumeSeekBar();
                        break;
                    case TreVoloConstants.SPEAKERFRAGMENT_NOTIFY_ALL_DEVICE_REMOVED:
                        handleUpnpStop();
                        break;
                    case TreVoloConstants.SPEAKERFRAGMENT_UPDATE_STATUS_CHANGED:
                        mSpeakerAdapter.updateTrackContent();
                        break;
                    default:
                        break;
                }
                // Visibility is recomputed after every code, including ones the switch does not
                // handle.
                hideOrShowView();
            }
        }
    }

    /**
     * Supplies one row per ordered speaker, each with a mute button and a seek bar. The widgets
     * are kept per position in mBtnVolumes and mVolumeBars so the seek handler can reach the bar
     * for a given position. If the order list is null, the constructor only closes the dialog and
     * leaves these fields null.
     */
    class VolumeAdapter extends BaseAdapter {
        private ArrayList<ImageView> mBtnVolumes;
        private Drawable mMuteDrawable;
        private Drawable mOnDrawable;
        private ArrayList<SeekBar> mVolumeBars;

        VolumeAdapter() {
            if(mOrderSpeakerList == null){
                if (mVolumeDialog != null){
                    mVolumeDialog.dismiss();
                    mVolumeDialog = null;
                }
            } else {
                // The initial capacity only sizes the lists; getView adds or replaces entries as
                // positions are bound.
                mVolumeBars = new ArrayList<SeekBar>(mOrderSpeakerList.size());
                mBtnVolumes = new ArrayList<ImageView>(mOrderSpeakerList.size());

                mMuteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.btn_dialog_volume_off);
                mOnDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.btn_dialog_volume_on);
            }
        }

        @Override
        public int getCount() {
            // Reads the live order list, so the row count follows refreshes while the dialog is
            // open.
            return mOrderSpeakerList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses a view holder for recycled rows. The position is stored as a tag, so listeners read
         * the row's current position at click time rather than a captured one.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            VolumeHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_edit_volume, null);
                holder = new VolumeHolder();
                holder.txtSpeakerName = (TextView) view.findViewById(R.id.speaker_name);
                holder.btnVolume = (ImageView) view.findViewById(R.id.btn_volume);
                holder.seekVolume = (SeekBar) view.findViewById(R.id.seek_volume);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (VolumeHolder) view.getTag();
            }

            holder.txtSpeakerName.setText(mOrderSpeakerList.get(position).getName());

            holder.btnVolume.setTag(position);
            holder.btnVolume.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageView view = (ImageView) v;
                    final int position = (Integer) view.getTag();
                    final JBASpeaker speaker = mOrderSpeakerList.get(position);

                    // A free speaker is muted or unmuted directly on the UI thread and redrawn. A
                    // zone member is handled on a worker thread: at volume 0 the cached zone
                    // volume is restored; otherwise the current volume is cached and 0 is sent
                    // through the zone.
                    if(mMasterClientCheckList.get(position) == TreVoloConstants.NONE_ZONE){
                        if (speaker.getVolume() == 0) {
                            speaker.mute(false);
                        } else {
                            speaker.mute(true);
                        }
                        VolumeAdapter.this.notifyDataSetChanged();
                    }
                    else{
                        new Thread(){
                            @Override
                            public void run() {
                                int volume = 0;
                                if (speaker.getVolume() == 0) {
                                    volume = speaker.getZoneMuteCachedVolume();
                                } else {
                                    speaker.setZoneMuteCachedVolume(speaker.getVolume());
                                }
                                LogUtils.e(TAG, "mVol: ", volume);
                                if(JBAZoneController.getInstance().getAllMasterSpeakers().contains(speaker)){
                                    for(JBAZone zone : mZoneList){
                                        // The master is matched by identity (==), not equals, when
                                        // finding its zone.
                                        if(zone.getMasterSpeaker() == speaker){
                                            zone.updateSpeakerVolume(speaker,volume);
                                            break;
                                        }
                                    }
                                }
                                else{
                                    String mac = speaker.getMacAddress();
                                    // Walks backwards from the row and checks every master above
                                    // it for a client with the same MAC, without stopping at the
                                    // first master. Example: [A(M),B(C),D(M),E(C)], tapping E at
                                    // 3: D's clients contain E, so D's zone is updated; A's do
                                    // not.
                                    for(int i = position ; i >= 0 ; i--){
                                        if(mMasterClientCheckList.get(i) == TreVoloConstants.MASTERSPEAKER_ZONE){
                                            JBAZone zone = JBAZoneController.getInstance().getZone(mOrderSpeakerList.get(i));
                                            for(JBASpeaker cs : zone.getClientSpeakerList()){
                                                if(TextUtils.equals(cs.getMacAddress(),mac)){
                                                    zone.updateSpeakerVolume(cs,volume);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }.start();
                    }
                }
            });

            // A volume of 0 shows the muted icon.
            if (mOrderSpeakerList.get(position).getVolume() == 0) {
                holder.btnVolume.setImageDrawable(mMuteDrawable);
            } else{
                holder.btnVolume.setImageDrawable(mOnDrawable);
            }

            // Records the widget for this position: it is appended the first time the position is
            // bound and replaced when a recycled view later serves it.
            if (mBtnVolumes.size() <= position) {
                mBtnVolumes.add(holder.btnVolume);
            } else {
                mBtnVolumes.set(position, holder.btnVolume);
            }

            holder.seekVolume.setMax(JBASpeakerConstants.MAX_SPEAKER_VOLUME);
            holder.seekVolume.setProgress( mOrderSpeakerList.get(position).getVolume());
            holder.seekVolume.setTag(position);
            holder.seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Any progress change marks the bar as moving, which keeps the auto-dismiss
                    // timer from closing the dialog.
                    isMovingSeekbar = true;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isMovingSeekbar = true;
                    // Starting a drag blocks updateVolumeSeekBar until the drag ends.
                    isSeekUpdate = false;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress and position are read on the UI thread; the volume is sent on a
                    // worker thread. Free speakers get the local volume, a volume command and an
                    // update to the stored bar. Zone members reuse the master and client lookup of
                    // the mute button, with the new progress in place of 0.
                    final int progress = seekBar.getProgress();
                    final int position = (Integer) seekBar.getTag();
                    final JBASpeaker speaker = mOrderSpeakerList.get(position);
                    new Thread(){
                        @Override
                        public void run() {
                            if(mMasterClientCheckList.get(position) == TreVoloConstants.NONE_ZONE){
                                speaker.setVolume(progress);
                                speaker.sendVolumeCommand(progress);
                                mVolumeBars.get(position).setProgress(progress);
                                mVolumeBars.get(position).setEnabled(true);
                            }
                            else{
                                if (JBAZoneController.getInstance().getAllMasterSpeakers().contains(speaker)) {
                                    for (JBAZone zone : mZoneList) {
                                        if(zone.getMasterSpeaker() == speaker){
                                            zone.updateSpeakerVolume(speaker,progress);
                                            break;
                                        }
                                    }
                                } else {
                                    String mac = speaker.getMacAddress();
                                    for (int i = position; i >= 0; i--) {
                                        if (mMasterClientCheckList.get(i) == TreVoloConstants.MASTERSPEAKER_ZONE) {
                                            JBAZone zone = JBAZoneController.getInstance().getZone(mOrderSpeakerList.get(i));
                                            for (JBASpeaker cs : zone.getClientSpeakerList()) {
                                                if (TextUtils.equals(cs.getMacAddress(), mac)) {
                                                    zone.updateSpeakerVolume(cs, progress);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }.start();
                    // Restored as soon as the worker thread is started, not when it finishes
                    // sending.
                    isSeekUpdate = true;
                }
            });

            if (mVolumeBars.size() <= position) {
                mVolumeBars.add(holder.seekVolume);
            } else {
                mVolumeBars.set(position, holder.seekVolume);
            }
            return view;
        }
    }
    /**
     * Caches one row's widgets so recycled rows skip findViewById.
     */
    private static class VolumeHolder {
        ImageView btnVolume;
        SeekBar seekVolume;
        TextView txtSpeakerName;
    }

    @Override
    public void onClick(View v) {
        // The add icon opens SetupWizardActivity with FLAG_ACTIVITY_CLEAR_TASK and
        // INTENT_FROM_WELCOME set to false.
        if(v.getId() == R.id.add_speaker_icon){
            TreVoloUtility.sendGAData(null,"Speaker_Add");
            Intent intent = new Intent();
            intent.setClass(getActivity(), SetupWizardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("INTENT_FROM_WELCOME", false);
            startActivity(intent);
        }
    }

    @Override
    public void OnZoneSpeakerItemClicked(int id, int position) {

    }

    @Override
    public void onZoneItemClicked(int id, int position) {
        // Zone menu actions reuse the adapter position for editing or deleting the zone at that
        // row.
        switch(id){
            case R.id.zone_edit:
                handleSpeakerLinkEdit(position);
                break;
            case R.id.zone_delete:
                handleSpeakerZoneDelete(position);
                break;
            default:
                break;
        }
    }
}
