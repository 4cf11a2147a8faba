/*
 * Shows six preset slots for a speaker and fills them from the speaker's preset status. When the
 * fragment resumes, it first obtains the speaker's protocol version, by sending a request or by
 * using the cached value. It then requests all presets over the preset tunnel. The answers come
 * back through EventBus events and notifyDataSetChanged, which redraws the slots through mHandler.
 * Each request arms a five-second Timer, and the paired flag lets that Timer act only if no reply
 * has cleared the flag first. setSpeaker must be called before onResume, because every request and
 * redraw is skipped while mJbaSpeaker is null.
 */
package com.brarovex.trevolo.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MainSingleton;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.brarovex.trevolo.utility.Version;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.models.JBAPresetStatus;
import com.microchip.ja.android.models.JBASpeaker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyChannelFragment extends Fragment implements View.OnClickListener, IntrDataChangeNotifier {
    private static final String TAG = MyChannelFragment.class.getSimpleName();

    /**
     * Holds one entry per slot in on-screen order, so index 0 is preset 1; handleMessage reads
     * indexes 0 to 5.
     */
    private ArrayList<PresetView> mPresets = new ArrayList<PresetView>();

    private EventBus bus = EventBus.getDefault();

    private HandlerThread mHandlerThread = new HandlerThread(TAG);
    private JBASpeaker mJbaSpeaker;

    private TextView mPresetErrorText;
    private LinearLayout mPresetLayout;

    private Timer mVerTimer;
    private Timer mPresetTimer;
    /**
     * Each flag is true while its request is outstanding; the reply handler clears it, so a
     * timeout that fires later does nothing.
     */
    private boolean mVerTimerFlag = false;
    private boolean mPresetTimerFlag = false;

    /**
     * Returns a new instance of this fragment.
     */
    static MyChannelFragment newInstance() {
        return new MyChannelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container no view is made, and then the preset views are never wired.
        return container == null ? null : inflater.inflate(R.layout.fragment_mychannel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.trevolo_mychannel);
        // The view can be rebuilt while the fragment instance lives on, so the old entries are
        // dropped; otherwise the list would grow past six and handleMessage would keep drawing
        // into the detached views.
        mPresets.clear();
        mPresetErrorText = (TextView) view.findViewById(R.id.preset_error_text);
        mPresetLayout = (LinearLayout) view.findViewById(R.id.preset_layout);
        LinearLayout layout;
        ImageView imageView;
        TextView textView;
        PresetView presetView;

        layout = (LinearLayout) view.findViewById(R.id.preset1Layout);
        layout.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.preset1Icon);
        textView = (TextView) view.findViewById(R.id.preset1Text);

        presetView = new PresetView(layout, imageView, textView);
        mPresets.add(presetView);

        layout = (LinearLayout) view.findViewById(R.id.preset2Layout);
        layout.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.preset2Icon);
        textView = (TextView) view.findViewById(R.id.preset2Text);

        presetView = new PresetView(layout, imageView, textView);
        mPresets.add(presetView);

        layout = (LinearLayout) view.findViewById(R.id.preset3Layout);
        layout.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.preset3Icon);
        textView = (TextView) view.findViewById(R.id.preset3Text);

        presetView = new PresetView(layout, imageView, textView);
        mPresets.add(presetView);

        layout = (LinearLayout) view.findViewById(R.id.preset4Layout);
        layout.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.preset4Icon);
        textView = (TextView) view.findViewById(R.id.preset4Text);

        presetView = new PresetView(layout, imageView, textView);
        mPresets.add(presetView);

        layout = (LinearLayout) view.findViewById(R.id.preset5Layout);
        layout.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.preset5Icon);
        textView = (TextView) view.findViewById(R.id.preset5Text);

        presetView = new PresetView(layout, imageView, textView);
        mPresets.add(presetView);

        layout = (LinearLayout) view.findViewById(R.id.preset6Layout);
        layout.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.preset6Icon);
        textView = (TextView) view.findViewById(R.id.preset6Text);

        presetView = new PresetView(layout, imageView, textView);
        mPresets.add(presetView);

        // A HandlerThread can be started only once, and onDestroyView quits it, so a rebuilt view
        // finds it dead and start throws; a fresh thread then replaces it.
        if (!mHandlerThread.isAlive()) {
            try {
                mHandlerThread.start();
            } catch (IllegalThreadStateException e) {
                mHandlerThread = new HandlerThread(TAG);
                mHandlerThread.start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if an object registers twice, so registration is guarded.
        if(!bus.isRegistered(this)) {
            bus.register(this);
        }
    }


    @Override
    public void onStop() {
        bus.unregister(this);
        if(mJbaSpeaker != null){
            mJbaSpeaker.stopPresetTCPTunneling("MYCHANNEL-onStop");
        }
        // The pending timeouts go too; onResume asks again and arms new ones.
        if (mVerTimer != null) {
            mVerTimer.cancel();
        }
        if (mPresetTimer != null) {
            mPresetTimer.cancel();
        }
        super.onStop();
    }

    /**
     * EventBus delivers this on the posting thread, so every view change is pushed to the UI
     * thread.
     */
    public void onEvent(MessageEvent event) {
        if (event.getMessageEvent().equals("BUSEVENT_GET_SOCKET_ERROR")) {

            // Closes the version progress dialog that onResume may have opened, because no version
            // reply will follow a socket error.
            TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_get_version", false);
            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPresetLayout(false);
                                            }
                                        }
            );

        } else if (event.getMessageEvent().equals("BUSEVENT_GET_SOCKET_SUCCESS")) {
            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPresetLayout(true);
                                            }
                                        }
            );
        } else if (TextUtils.equals(event.getMessageEvent(), "BUSEVENT_COMM_VER")) {
            if (mJbaSpeaker != null) {
                mVerTimerFlag = false;
                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_get_version", false);

                // Stores the reported version on the speaker, so later resumes skip the version
                // request and go straight to updatePreset.
                mJbaSpeaker.setProtocolVer(event.getExtraStringData());
                Version serverVer = new Version(mJbaSpeaker.getProtocolVer());
                Version appVer = new Version(TreVoloConstants.SW_PROTOCOL_VER);
                int result = serverVer.compareTo(appVer);

                // Only a comparison result of exactly 1, meaning the speaker's version ranks above
                // the app's, leads to the update prompt; every other result goes on to load
                // presets.
                if (result == 1) {
                    LogUtils.d(TAG, "need update App");
                    getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        TreVoloUtility.showAlertDialog(getActivity(), getActivity().getString(R.string.need_update_app)
                                                                , null, getActivity().getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        TreVoloUtility.launchPlaystore(getActivity(), getActivity().getPackageName());
                                                                        TreVoloUtility.dismissDialog(dialog);
                                                                        // After sending the user to the store, this closes
                                                                        // this activity and the ones below it in the task,
                                                                        // so the outdated app cannot keep talking to the
                                                                        // speaker.
                                                                        getActivity().finishAffinity();
                                                                    }
                                                                }, "tag_update_sw", false);
                                                    }
                                                }
                    );
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updatePreset();
                                                    }
                                                }
                    );

                }
            }
        }
    }

    private void showPresetLayout(boolean isShow) {
        if (isShow) {
            mPresetErrorText.setVisibility(View.INVISIBLE);
            mPresetLayout.setVisibility(View.VISIBLE);

        } else {
            // The cached preset status is cleared along with the error view, so stale slots are
            // not reused after the socket fails.
            if (mJbaSpeaker != null) {
                mJbaSpeaker.clearPresetStatus();
            }
            mPresetErrorText.setVisibility(View.VISIBLE);
            mPresetLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the navigation drawer that this screen is now active.
        MessageEvent event = new MessageEvent("busevent_nvdrawer_mychannel");
        bus.post(event);
        // A false flag means the preset data is already current: the refresh runs once from the
        // cached status, and the flag is set back so the next resume fetches again.
        if (!MainSingleton.getInstance().isNeedUpdatePreset()) {
            MainSingleton.getInstance().setNeedUpdatePreset(true);
            notifyDataSetChanged();
        } else {
            if (mJbaSpeaker != null) {

                // An empty protocol version means the handshake has not happened yet, so the
                // version is requested before any presets.
                if (TextUtils.isEmpty(mJbaSpeaker.getProtocolVer())) {
                    TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_get_version", false);
                    mJbaSpeaker.startPresetTcpTunneling();
                    // The version command goes out 100 ms after the tunnel is started, on a
                    // Handler bound to the UI thread that runs onResume.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mJbaSpeaker.sendGetCommVerCommand();
                        }
                    }, 100L);

                    // The flag is set before the timer is armed; the BUSEVENT_COMM_VER branch
                    // clears it when the reply arrives.
                    mVerTimerFlag = true;
                    setVerTimeout();

                } else {
                    updatePreset();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Ends the thread started in onViewCreated; the next onViewCreated replaces it.
        mHandlerThread.quit();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // setSpeaker added this fragment to the speaker's notifiers.
        if (mJbaSpeaker != null) {
            mJbaSpeaker.getNotifiers().remove(this);
        }
        super.onDestroy();
    }

    /**
     * Opens the tunnel, sends the get-all request 1 ms later on the UI thread's queue, and arms
     * the five-second preset timeout. Replies reach notifyDataSetChanged, whose handler clears
     * mPresetTimerFlag.
     */
    private void updatePreset() {
        if (mJbaSpeaker != null) {
            mPresetTimerFlag = true;
            mJbaSpeaker.startPresetTcpTunneling();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mJbaSpeaker.sendPresetGetAllCommand();
                }
            }, 1L);
            setPresetTimeout();
        }
    }


    /**
     * Cancelling the previous Timer keeps at most one version timeout pending, because each Timer
     * owns its own background thread.
     */
    private void setVerTimeout() {
        if (mVerTimer != null) {
            mVerTimer.cancel();
            mVerTimer.purge();
        }

        mVerTimer = new Timer();
        mVerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's thread, possibly after the fragment has left its
                // activity, so a null activity skips the work and anything else moves to the UI
                // thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The flag is read on the UI thread, the same thread where the event
                            // handler clears it. If no reply came within 5000 ms, the default app
                            // protocol version is assumed and preset loading continues anyway.
                            if (mVerTimerFlag) {
                                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_get_version", false);
                                LogUtils.e(TAG, "Error get COMM_VER failed, use default ver :", TreVoloConstants.SW_PROTOCOL_VER);
                                mJbaSpeaker.setProtocolVer(TreVoloConstants.SW_PROTOCOL_VER);
                                updatePreset();
                            }
                        }
                    });
                }
            }
        }, 5000L);
    }

    /**
     * Works like setVerTimeout, but on failure it shows a retry dialog instead of falling back.
     */
    private void setPresetTimeout() {
        if (mPresetTimer != null) {
            mPresetTimer.cancel();
            mPresetTimer.purge();
        }

        mPresetTimer = new Timer();
        mPresetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (mPresetTimerFlag) {
                                // Dismisses the dialog tagged "tag_loading", not the version
                                // dialog, before showing the failure alert.
                                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                                TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.get_preset_failed), getString(R.string.dialog_title_alert), getString(R.string.retry), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TreVoloUtility.dismissDialog(dialog);
                                        // The positive button is retry. Any other button leaves
                                        // this screen.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            updatePreset();
                                        } else {
                                            bus.post(new MessageEvent("BUSEVENT_MYCHANNEL_TO_MAIN"));
                                        }
                                    }
                                }, "tag_preset_no_response", false);
                            }
                        }
                    });
                }
            }
        }, 5000L);

    }


    private void showProgressDialog(boolean show) {
        TreVoloUtility.showProgressDialog(show, getActivity(), null, null, false);
    }

    /**
     * Registers this fragment as a data-change notifier on the speaker, and onDestroy removes it;
     * with a null speaker nothing is registered.
     */
    public void setSpeaker(JBASpeaker speaker) {
        mJbaSpeaker = speaker;
        if (mJbaSpeaker != null) {
            mJbaSpeaker.addNotifier(this);
        }
    }


    /**
     * Posts the zero-based slot index; a subscriber of BUSEVENT_PLAY_PRESET does the playing.
     */
    private void playPreset(int index) {
        MessageEvent event = new MessageEvent("BUSEVENT_PLAY_PRESET");
        event.setExtraIntData(index);
        bus.post(event);
    }

    @Override
    public void onClick(View v) {

        if (mJbaSpeaker != null) {

            // Slots are looked up by zero-based key in this SparseArray; a missing key returns
            // null.
            SparseArray<JBAPresetStatus> presetStatus = mJbaSpeaker.getPresetStatus();

            int presetNumber;
            switch (v.getId()) {
                case R.id.preset1Layout:
                    presetNumber = 0;
                    break;
                case R.id.preset2Layout:
                    presetNumber = 1;
                    break;
                case R.id.preset3Layout:
                    presetNumber = 2;
                    break;
                case R.id.preset4Layout:
                    presetNumber = 3;
                    break;
                case R.id.preset5Layout:
                    presetNumber = 4;
                    break;
                case R.id.preset6Layout:
                    presetNumber = 5;
                    break;
                // An unknown view id falls back to slot 0.
                default:
                    presetNumber = 0;
            }
            // A slot with no status entry is empty, so the user gets a hint to browse for content
            // instead of playback.
            if (presetStatus.get(presetNumber) == null) {
                MessageEvent event = new MessageEvent("busevent_nvdrawer_show_browse_hint");
                bus.post(event);
            } else {
                presetStatus.get(presetNumber).getPath();
                String title = presetStatus.get(presetNumber).getTitle();
                // A source id of 0 or an empty title also counts as empty here; for example,
                // source 0 with title "Jazz" shows the browse hint even though handleMessage
                // displays that title.
                if ((presetStatus.get(presetNumber).getSourceId() == 0) || (TextUtils.isEmpty(title))) {

                    MessageEvent event = new MessageEvent("busevent_nvdrawer_show_browse_hint");
                    bus.post(event);
                } else {
                    playPreset(presetNumber);
                }
            }
        }
    }

    /**
     * Called by the speaker through IntrDataChangeNotifier and directly from onResume. Nothing is
     * drawn while the fragment is hidden, and the redraw runs 100 ms later through mHandler.
     */
    @Override
    public void notifyDataSetChanged() {
        if (isVisible()) {

            if (mJbaSpeaker != null) {
                mHandler.sendEmptyMessageDelayed(0, 100);
            }

        }
    }

    /**
     * Built when the fragment is constructed, so it runs on that thread's looper, normally the UI
     * thread, where it may touch views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ImageView imageView;
            TextView textView;
            String name;
            int sourceId;
            if (getActivity() != null && mJbaSpeaker != null) {
                // Any preset data arriving counts as the reply, so this clears the preset
                // timeout's flag and closes the loading dialog.
                mPresetTimerFlag = false;
                showProgressDialog(false);

                // Assumes onViewCreated added exactly six PresetView entries, one per slot.
                for (int i = 0; i < 6; i++) {

                    if (mJbaSpeaker.getPresetStatus(i) == null) {
                        // Slot labels are 1-based: i = 2 formats the no_preset string with 3.
                        name = String.format(getActivity().getString(R.string.no_preset), i + 1);
                        imageView = mPresets.get(i).getImageView();
                        imageView.setImageResource(R.drawable.btn_preset_noset);

                    } else if (mJbaSpeaker.getPresetStatus(i).getSourceId() == 0) {
                        // A default "Channel N" title counts as an empty preset
                        if (TextUtils.isEmpty(mJbaSpeaker.getPresetStatus(i).getTitle()) || TextUtils.equals(mJbaSpeaker.getPresetStatus(i).getTitle(), "Channel " + String.valueOf((i + 1)))) {
                            name = String.format(getActivity().getString(R.string.no_preset), i + 1);
                            imageView = mPresets.get(i).getImageView();
                            imageView.setImageResource(R.drawable.btn_preset_noset);
                        } else {
                            name = String.format(getActivity().getString(R.string.preset_name), i + 1, mJbaSpeaker.getPresetStatus(i).getTitle());
                            imageView = mPresets.get(i).getImageView();
                            // A named preset with source 0 keeps the no-preset icon but shows its
                            // title.
                            imageView.setImageResource(R.drawable.btn_preset_noset);
                        }
                    } else {
                        sourceId = mJbaSpeaker.getPresetStatus(i).getSourceId();
                        name = String.format(getActivity().getString(R.string.preset_name), i + 1, mJbaSpeaker.getPresetStatus(i).getTitle());
                        // Icon chosen by the preset's source id
                        if (sourceId == TreVoloConstants.PRESET_INTERNET_RADIO) {
                            imageView = mPresets.get(i).getImageView();
                            imageView.setImageResource(R.drawable.btn_preset_radio);
                        } else if (sourceId == TreVoloConstants.PRESET_USB) {
                            imageView = mPresets.get(i).getImageView();
                            imageView.setImageResource(R.drawable.btn_preset_usb);
                        } else if (sourceId == TreVoloConstants.PRESET_SPOTIFY) {
                            imageView = mPresets.get(i).getImageView();
                            imageView.setImageResource(R.drawable.btn_preset_musicsvr);
                        } else if (sourceId == TreVoloConstants.PRESET_UPNP) {
                            imageView = mPresets.get(i).getImageView();
                            imageView.setImageResource(R.drawable.btn_preset_mediasvr);
                        }
                    }
                    textView = mPresets.get(i).getTextView();
                    textView.setText(name);

                }
            }
            // Returning false leaves the message to Handler's own handleMessage, which does
            // nothing for this plain Handler.
            return false;
        }
    });

    /**
     * Groups the three views of one slot so the list can address them by index.
     */
    class PresetView {
        LinearLayout presetLayout;
        ImageView presetImage;
        TextView presetText;

        public PresetView(LinearLayout layout, ImageView imageView, TextView textView) {
            presetLayout = layout;
            presetImage = imageView;
            presetText = textView;
        }

        public LinearLayout getLayout() {
            return presetLayout;
        }

        public ImageView getImageView() {
            return presetImage;
        }


        public TextView getTextView() {
            return presetText;
        }


    }

}
