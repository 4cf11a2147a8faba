/*
 * Shows and controls the now-playing state of one networked speaker and of the zone it may belong
 * to. setSpeaker and onResume register the fragment as the speaker's notifier and run init, which
 * looks up the activity's player views, wires listeners and draws the first state. Every later
 * redraw goes through updateUI, reached from init and from zone-update broadcasts relayed by
 * mHandler. Buttons send commands straight to the speaker. A volume dialog backed by VolumeAdapter
 * lists the speaker and its zone clients and closes three seconds after the last interaction.
 */
package com.brarovex.trevolo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MainSingleton;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.brarovex.trevolo.view.CircleImageView;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.constants.JBAZoneConstants;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.manager.JBAZone;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBATrack;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerFragment extends Fragment implements IntrDataChangeNotifier {
    /**
     * Message code that the broadcast receiver sends to mHandler when a zone update arrives.
     */
    private static final int ZONE_UPDATION = 1;
    private static final String TAG = MediaPlayerFragment.class.getSimpleName();
    private TextView mTextTrackNameView;
    private TextView mTextArtistNameView;
    private AlertDialog mVolumeDialog;
    private ImageView mBtnPlay;
    private ImageView mBtnShowVolume;
    private ImageView mBtnRepeat;
    private ImageView mBtnShuffle;
    private ImageView mBtnAddChannel;
    private ImageView mBtnStop;
    private ImageView mBtnFavorite;
    private VolumeAdapter mVolumeAdapter;
    private TextView mTotalTrackDuration;
    private TextView mCurrentTrackDuration;
    private String mUrl;
    private JBASpeaker mJbaSpeaker;
    private JBAZone mJbaZone;
    /**
     * Gate for updateTrackSeekBar and updateVolumeSeekBar: while it is false, incoming refreshes
     * leave the seek bars alone so a drag in progress is not overwritten.
     */
    private boolean isSeekUpdate = true;
    /**
     * Last track position the user sought to, in the same units as the track seek bar, whose max
     * is the track's total duration.
     */
    private int seekProgress;
    private CircleImageView mImgAlbumArt;
    private SeekBar mSeekBarTrack;
    private SeekBar mSeekBarVolume;
    /**
     * Placeholder drawable for the current source, chosen in updateSourceUIStatus and read by
     * downloadAlbumArt; updateUI runs the former first so the placeholder matches the source.
     */
    private int mCurrentSourceDrawable;
    /**
     * URL of the album art currently loaded. downloadAlbumArt compares against it so the same
     * image is not fetched again, and resets it to empty whenever a default image is shown.
     */
    private String mAlbumArtUrl = "";
    /**
     * Rows of the volume dialog: this speaker first, then the zone's client speakers; rebuilt by
     * updateList.
     */
    private ArrayList<JBASpeaker> mSpeakerList;
    private TextView mHintText;
    private TextView mControlHintText;
    private LinearLayout mControlbar;
    /**
     * Set in init when the speaker is part of a zone. It decides whether the zone broadcast
     * receiver is registered and unregistered, and whether a main volume seek goes to the zone or
     * to the speaker.
     */
    private boolean isZone = false;
    private String mTrackName = "";
    private String mArtistName = "";
    private EventBus bus = EventBus.getDefault();
    private LinearLayout mPlayerScreen;
    /**
     * Auto-dismiss timer of the volume dialog; restartTimer cancels it and replaces it on each
     * call.
     */
    private Timer mTimer;
    /**
     * Set by the dialog's seek bars while the user drags. The timer task reads it to postpone
     * dismissal once, then clears it.
     */
    private boolean isMovingSeekbar = false;


    /**
     * Moves zone refreshes onto the thread whose looper created the handler. Every message,
     * whatever its code, ends in updateUI while the fragment is still attached to an activity.
     * Returning false lets the handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ZONE_UPDATION:
                    break;
            }

            if(getActivity() != null) {
                updateUI();
            }

            return false;
        }
    });
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.v(TAG, "Action:", action);
            // Only zone-update broadcasts are acted on; the intent filter in
            // registerBroadCastReceiver already limits delivery to that action.
            if (TextUtils.equals(action, JBAZoneConstants.ZONE_UPDATED)) {
                mHandler.sendEmptyMessage(ZONE_UPDATION);
            }
        }
    };


    /**
     * Registered with the local broadcast manager, so only broadcasts sent inside this app's
     * process reach it; init calls this only when the speaker is in a zone.
     */
    private void registerBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter(JBAZoneConstants.ZONE_UPDATED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * One click listener shared by every control that init wires up, dispatching on view id. The
     * player screen container is also bound to it but falls into the default branch and does
     * nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_repeat:
                    handleBtnRepeatClick();
                    break;
                case R.id.btn_shuffle:
                    handleBtnShuffleClick();
                    break;
                case R.id.btn_play:
                    handleBtnPlayClick();
                    break;
                case R.id.btn_prev:
                    handleBtnPrevClick();
                    break;
                case R.id.btn_next:
                    handleBtnNextClick();
                    break;
                case R.id.btn_volume:
                    handleBtnVolumeClick();
                    break;
                case R.id.btn_add_channel:
                    handleBtnAddChannelClick();
                    break;
                case R.id.favorite_button:
                    handleBtnFavoriteClick();
                    break;
                case R.id.btn_stop:
                    handleBtnStopClick();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Attached to the track seek bar in init. The command goes out only when the drag ends, not on
     * each progress change, so one seek is sent per gesture.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LogUtils.v(TAG, "onStopTrackingTouch():", seekBar.getProgress());
            int progress = seekBar.getProgress();
            // Cleared around the dispatch so any refresh triggered inside it skips the seek bars,
            // then set again afterwards.
            isSeekUpdate = false;
            switch (seekBar.getId()) {
                case R.id.seek_track:
                    handleUserSeek(progress);
                    break;
                case R.id.seek_volume:
                    handleVolumeSeek(progress);
                    break;
                default:
                    break;
            }
            isSeekUpdate = true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtils.v(TAG, "onStartTrackingTouch():", seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                LogUtils.v(TAG, "onProgressChanged():", seekBar.getProgress());
            }

        }
    };

    /**
     * Both stop and favorite do nothing when no speaker has been set.
     */
    protected void handleBtnStopClick() {
        if (mJbaSpeaker != null) {
            mJbaSpeaker.sendStopCommand();
        }

    }

    protected void handleBtnFavoriteClick() {
        if (mJbaSpeaker != null) {
            mJbaSpeaker.sendFavoriteCommand(getActivity());
        }

    }

    /**
     * Opens the volume dialog. It refreshes mSpeakerList from the current zone first so the
     * adapter sees the live membership. It then starts the three-second auto-dismiss timer and
     * marks the app-wide singleton as adjusting volume until the timer closes the dialog.
     */
    protected void handleBtnVolumeClick() {
        updateList();
        restartTimer();

        AlertDialog.Builder volumeDialog = new AlertDialog.Builder(getActivity());
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.volume_setup_list, null);
        volumeDialog.setView(convertView);
        volumeDialog.setTitle(getString(R.string.speaker_volume));
        ListView lv = (ListView) convertView.findViewById(R.id.list_volume);
        mVolumeAdapter = new VolumeAdapter();
        lv.setAdapter(mVolumeAdapter);
        mVolumeAdapter.notifyDataSetChanged();

        MainSingleton.getInstance().setAdjustingVolume(true);

        mVolumeDialog = volumeDialog.show();
        // While the dialog has focus, the hardware volume keys step the master volume by 5 through
        // the adapter instead of changing the system volume. Each key event restarts the dismiss
        // timer, and returning true consumes the key.
        mVolumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    mVolumeAdapter.setMasterVolume(false);
                    restartTimer();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    mVolumeAdapter.setMasterVolume(true);
                    restartTimer();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Any exception thrown while unregistering is ignored, so onPause always completes.
     */
    private void unregisterBroadCastReceiver() {
        if (mBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Routes a volume seek to the zone when the speaker is part of one, otherwise to the speaker
     * alone.
     */
    private void handleVolumeSeek(int progress) {
        LogUtils.v(TAG, "Vol:", isZone);
        if (isZone) {
            handleZoneVolume(progress);
        } else {
            handleSpeakerVolume(progress);
        }
    }

    /**
     * Stores the value locally before sending the command, so readers of getVolume see the new
     * level at once.
     */
    private void handleSpeakerVolume(int progress) {
        mJbaSpeaker.setVolume(progress);
        mJbaSpeaker.sendVolumeCommand(progress);
        mSeekBarVolume.setProgress(progress);
        mSeekBarVolume.setEnabled(true);
    }

    private void handleZoneVolume(int progress) {
        mJbaZone.setVolume(progress);
        mJbaZone.updateZoneVolume(progress);
    }


    /**
     * Records the sought position and sends it as the new playback position, then re-enables the
     * bar.
     */
    private void handleUserSeek(int progress) {
        seekProgress = progress;
        mJbaSpeaker.sendSeekCommand(progress);
        mSeekBarTrack.setEnabled(true);
    }


    /**
     * Falls back to the default track and artist strings when the speaker has no current track.
     * Text is set only when it differs, which avoids a redundant setText on every refresh of the
     * selected, scrolling views.
     */
    private void updateTrackName() {
        if (mJbaSpeaker.getCurrentTrack() != null) {
            mTrackName = mJbaSpeaker.getCurrentTrack().getName();
            mArtistName = mJbaSpeaker.getCurrentTrack().getArtistName();
        } else {
            mTrackName = getActivity().getResources().getString(R.string.default_track_name);
            mArtistName = getActivity().getResources().getString(R.string.default_artist_name);
        }
        if (!TextUtils.equals(mTextTrackNameView.getText(), mTrackName)) {
            mTextTrackNameView.setText(mTrackName);
        }
        if (!TextUtils.equals(mTextArtistNameView.getText(), mArtistName)) {
            mTextArtistNameView.setText(mArtistName);
        }
    }

    private void handleBtnPrevClick() {
        mJbaSpeaker.sendPrevCommand();
    }

    private void handleBtnNextClick() {
        mJbaSpeaker.sendNextCommand();
    }

    private void handleBtnPlayClick() {
        mJbaSpeaker.sendPlayPauseCommand();
    }

    private void handleBtnRepeatClick() {
        mJbaSpeaker.sendRepeatCommand();
    }

    private void handleBtnShuffleClick() {
        mJbaSpeaker.sendShuffleCommand();
    }

    /**
     * Opens the preset dialog for the current source, translating the speaker's source id into the
     * preset import type. Sources without a preset mapping pass 0.
     */
    private void handleBtnAddChannelClick() {
        if (mJbaSpeaker != null) {
            int source_type = 0;
            int source = TreVoloUtility.fixSource(mJbaSpeaker);

            // map the current source to the preset import type
            switch (source) {
                case JBASpeakerConstants.USB_ID:
                    source_type = TreVoloConstants.PRESET_USB;
                    break;
                case JBASpeakerConstants.INTERNET_RADIO_ID:
                case JBASpeakerConstants.FAVORITES_ID:
                    source_type = TreVoloConstants.PRESET_INTERNET_RADIO;
                    break;
                case JBASpeakerConstants.MEDIA_SERVER_ID:
                    source_type = TreVoloConstants.PRESET_UPNP;
                    break;
                case JBASpeakerConstants.SPOTIFY_ID:
                    source_type = TreVoloConstants.PRESET_SPOTIFY;
                    break;
                default:
                    break;
            }
            TreVoloUtility.showPresetDialog(getActivity(), true, mJbaSpeaker, source_type);
        }

    }

    /**
     * Creates an empty fragment; a speaker must be supplied later through setSpeaker before the
     * controls are wired.
     */
    static MediaPlayerFragment newInstance() {
        return new MediaPlayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only inflates the layout; init later looks the views up from the activity, not from this
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mediaplayer, container, false);


        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }

    /**
     * Looks every control up through the activity rather than the fragment view, so the player
     * layout must already be part of the activity's hierarchy when this runs. It needs a non-null
     * mJbaSpeaker with a current track, and both callers check the speaker first. It ends by
     * rebuilding the speaker list and running a full updateUI.
     */
    private void init() {


        mPlayerScreen = (LinearLayout) getActivity().findViewById(R.id.player_screen);
        mPlayerScreen.setOnClickListener(mOnClickListener);

        mBtnPlay = (ImageView) getActivity().findViewById(R.id.btn_play);
        mBtnPlay.setOnClickListener(mOnClickListener);

        ImageView btnPrev = (ImageView) getActivity().findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(mOnClickListener);
        ImageView btnNext = (ImageView) getActivity().findViewById(R.id.btn_next);
        btnNext.setOnClickListener(mOnClickListener);


        mBtnShowVolume = (ImageView) getActivity().findViewById(R.id.btn_volume);
        mBtnShowVolume.setOnClickListener(mOnClickListener);
        mBtnRepeat = (ImageView) getActivity().findViewById(R.id.btn_repeat);
        mBtnRepeat.setOnClickListener(mOnClickListener);
        mBtnShuffle = (ImageView) getActivity().findViewById(R.id.btn_shuffle);
        mBtnShuffle.setOnClickListener(mOnClickListener);
        mBtnAddChannel = (ImageView) getActivity().findViewById(R.id.btn_add_channel);
        mBtnAddChannel.setOnClickListener(mOnClickListener);

        mBtnFavorite = (ImageView) getActivity().findViewById(R.id.favorite_button);
        mBtnFavorite.setOnClickListener(mOnClickListener);
        mBtnStop = (ImageView) getActivity().findViewById(R.id.btn_stop);
        mBtnStop.setOnClickListener(mOnClickListener);
        mSeekBarTrack = (SeekBar) getActivity().findViewById(R.id.seek_track);
        mSeekBarTrack.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mImgAlbumArt = (CircleImageView) getActivity().findViewById(R.id.img_album_art);
        mAlbumArtUrl = "";
        mImgAlbumArt.setImageResource(R.drawable.album_default);
        mCurrentTrackDuration = (TextView) getActivity().findViewById(R.id.currentSeekBarValue);
        mTotalTrackDuration = (TextView) getActivity().findViewById(R.id.totalSeekBarValue);
        mTextTrackNameView = (TextView) getActivity().findViewById(R.id.txt_track_name);
        mTextTrackNameView.setSelected(true);
        mTextArtistNameView = (TextView) getActivity().findViewById(R.id.txt_artist_name);
        mTextArtistNameView.setSelected(true);
        mHintText = (TextView) getActivity().findViewById(R.id.no_song_hint_text);

        mControlHintText = (TextView) getActivity().findViewById(R.id.control_hint_text);
        mControlbar = (LinearLayout) getActivity().findViewById(R.id.controlbar);

        JBATrack track = mJbaSpeaker.getCurrentTrack();

        // A total duration of -1 marks a track of unknown length, and the total label is then left
        // as it is. For 245 seconds this gives min 4 and sec 5. updateUI at the end of init
        // rewrites the label through updateTrackSeekBar.
        if (track.getTotalDuration() != -1) {
            int min = track.getTotalDuration() / 60 % 60;
            int sec = track.getTotalDuration() % 60;
            mTotalTrackDuration.setText(String.format("%d%s%d", min, ":", sec));
        }
        mCurrentTrackDuration.setText(getCurrentTrackDuration(track));

        // Registers this fragment for the speaker's change callbacks, which arrive in
        // notifyDataSetChanged.
        mJbaSpeaker.setNotifier(this);

        if (JBAZoneController.getInstance().isPartOfZone(mJbaSpeaker)) {
            isZone = true;
            registerBroadCastReceiver();
        }
        updateList();
        updateUI();

    }


    /**
     * EventBus delivery method, active between onResume and onPause. Volume key events act only
     * while the fragment is visible and has at least one speaker row, and they open the volume
     * dialog if it is not already showing.
     */
    public void onEvent(MessageEvent event) {
        if (isVisible()) {
            if (mSpeakerList == null || mSpeakerList.size() == 0) {
                return;
            }

            if (TextUtils.equals(event.getMessageEvent(), "busevent_key_volume_down")) {
                handleKeyVolume(false);

            } else if (TextUtils.equals(event.getMessageEvent(), "busevent_key_volume_up")) {
                handleKeyVolume(true);
            }

        }
    }

    /**
     * Opens the dialog only when none is showing; once it is open, the volume keys reach the
     * dialog's own key listener instead.
     */
    private void handleKeyVolume(boolean up) {
        if (mVolumeDialog == null) {
            handleBtnVolumeClick();
        }
    }

    /**
     * Cancels any pending dismissal and schedules a new one 3000 ms out on a daemon timer thread.
     * If a dialog seek bar moved in the meantime, the task reschedules itself once more and clears
     * the flag instead of closing, so dragging keeps the dialog open. Otherwise it dismisses the
     * dialog, clears the adjusting-volume flag and drops the reference so handleKeyVolume can open
     * it again.
     */
    private void restartTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isMovingSeekbar) {
                    restartTimer();
                    isMovingSeekbar = false;
                } else {
                    if (mVolumeDialog != null) {
                        mVolumeDialog.dismiss();
                        MainSingleton.getInstance().setAdjustingVolume(false);
                        mVolumeDialog = null;
                    }
                }

            }
        }, 3000);

    }


    /**
     * Formats the current position as zero-padded minutes and seconds. Hours wrap through % 60, so
     * 3725 seconds gives 62 % 60 = 2 minutes and 5 seconds, shown as 02:05.
     */
    private String getCurrentTrackDuration(JBATrack track) {
        int totalSeconds = track.getCurrentTime();
        int remMin = totalSeconds / 60 % 60;
        int remSec = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d%s%02d", remMin, ":", remSec);
    }

    /**
     * Lists mSpeakerList with one mute button and one volume seek bar per speaker. mVolumeBars and
     * mBtnVolumes keep the views bound to each position so setMasterVolume and the seek callbacks
     * can update a row directly.
     */
    class VolumeAdapter extends BaseAdapter {
        private ArrayList<SeekBar> mVolumeBars;
        private ArrayList<ImageView> mBtnVolumes;
        private Drawable mMuteDrawable;
        private Drawable mOnDrawable;


        /**
         * With no speaker list, the adapter closes any open dialog and leaves its view lists and
         * drawables unset. handleBtnVolumeClick runs updateList first, so on that path the list
         * exists.
         */
        VolumeAdapter() {
            if (mSpeakerList == null) {
                if (mVolumeDialog != null) {
                    mVolumeDialog.dismiss();
                    mVolumeDialog = null;
                }
            } else {
                mVolumeBars = new ArrayList<>(mSpeakerList.size());
                mBtnVolumes = new ArrayList<>(mSpeakerList.size());
                mMuteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.btn_dialog_volume_off);
                mOnDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.btn_dialog_volume_on);
            }
        }

        /**
         * Steps the first row's speaker by 5 and clamps the result to 0..100: 97 up gives 102,
         * kept at 100, and 3 down gives -2, kept at 0. Outside a zone the value goes straight to
         * the speaker. Inside a zone it goes through the zone only when the first row is a master
         * speaker.
         */
        void setMasterVolume(boolean up) {
            int progress = up ? mJbaSpeaker.getVolume() + 5 : mJbaSpeaker.getVolume() - 5;
            progress = progress <= 0 ? 0 : progress;
            progress = progress >= 100 ? 100 : progress;
            if (mJbaZone == null) {
                mJbaSpeaker.setVolume(progress);
                mJbaSpeaker.sendVolumeCommand(progress);
            } else {
                if (JBAZoneController.getInstance().getAllMasterSpeakers().contains(mSpeakerList.get(0))) {
                    mJbaZone.updateSpeakerVolume(mJbaSpeaker, progress);
                }
            }
            // Row 0 is this speaker, so its bar mirrors the new value once that row has been
            // bound.
            if (!mVolumeBars.isEmpty()) {
                mVolumeBars.get(0).setProgress(progress);
                mVolumeBars.get(0).setEnabled(true);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSpeakerList.size();
        }

        /**
         * Rows are addressed by position only; getItem and getItemId carry no data.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through VolumeHolder. Each bind reattaches the listeners and stores the
         * row position in the views' tags, because a recycled view may now stand for a different
         * speaker.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            final VolumeHolder holder;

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

            holder.txtSpeakerName.setText(mSpeakerList.get(position).getName());
            holder.btnVolume.setTag(position);
            holder.btnVolume.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Reads the position from the tag rather than the captured parameter, so the
                    // click acts on the row the view is currently bound to.
                    final ImageView view = (ImageView) v;
                    final int position = (int) view.getTag();
                    restartTimer();
                    // Outside a zone the speaker's own mute toggles: volume 0 counts as muted, so
                    // a click unmutes, and any other level mutes.
                    if (mJbaZone == null) {
                        if (mSpeakerList.get(position).getVolume() == 0) {
                            mSpeakerList.get(position).mute(false);
                        } else {
                            mSpeakerList.get(position).mute(true);
                        }
                        notifyDataSetChanged();
                    } else {
                        // In a zone the change runs on a new thread. Muting saves the current
                        // level in the speaker's zone-mute cache and sends 0, and unmuting sends
                        // the cached level back. The icon and bar are updated on the UI thread.
                        new Thread() {
                            @Override
                            public void run() {

                                int volume;
                                if (mSpeakerList.get(position).getVolume() == 0) {
                                    volume = mSpeakerList.get(position).getZoneMuteCachedVolume();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.btnVolume.setImageDrawable(mOnDrawable);
                                            holder.seekVolume.setProgress(mSpeakerList.get(position).getZoneMuteCachedVolume());
                                        }
                                    });
                                } else {
                                    mSpeakerList.get(position).setZoneMuteCachedVolume(mSpeakerList.get(position).getVolume());
                                    volume = 0;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.btnVolume.setImageDrawable(mMuteDrawable);
                                            holder.seekVolume.setProgress(0);
                                        }
                                    });
                                }
                                // For a master speaker the level goes through the zone for
                                // mJbaSpeaker. A client is found in the zone's client list by MAC
                                // address and updated there, and the row's speaker also gets the
                                // new level locally.
                                if (JBAZoneController.getInstance().getAllMasterSpeakers().contains(mSpeakerList.get(position))) {
                                    mJbaZone.updateSpeakerVolume(mJbaSpeaker, volume);
                                } else {
                                    String mac = mSpeakerList.get(position).getMacAddress();
                                    if (JBAZoneController.getInstance().getZone(mJbaSpeaker) != null) {
                                        for (JBASpeaker cs : JBAZoneController.getInstance().getZone(mJbaSpeaker).getClientSpeakerList()) {
                                            if (TextUtils.equals(cs.getMacAddress(), mac)) {
                                                mJbaZone.updateSpeakerVolume(cs, volume);
                                                break;
                                            }
                                        }
                                    }
                                    mSpeakerList.get(position).setVolume(volume);

                                }
                            }
                        }.start();
                    }
                }
            });
            // The icon reflects the stored level: 0 shows the mute drawable.
            if (mSpeakerList.get(position).getVolume() == 0) {
                holder.btnVolume.setImageDrawable(mMuteDrawable);
            } else {
                holder.btnVolume.setImageDrawable(mOnDrawable);
            }

            // Appends the view when the list is shorter than the position, otherwise replaces the
            // entry for a recycled position.
            if (mBtnVolumes.size() <= position) {
                mBtnVolumes.add(holder.btnVolume);
            } else {
                mBtnVolumes.set(position, holder.btnVolume);
            }


            // The volume range is 0..100, matching the clamp in setMasterVolume.
            holder.seekVolume.setMax(100);
            holder.seekVolume.setProgress(mSpeakerList.get(position).getVolume());

            holder.seekVolume.setTag(position);
            holder.seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Any user drag marks the bar as moving, so the pending dismiss timer
                    // postpones closing.
                    if (fromUser) {
                        isMovingSeekbar = true;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Also stops updateVolumeSeekBar from refreshing the list while the thumb is
                    // held.
                    isMovingSeekbar = true;
                    isSeekUpdate = false;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // Sends the released value on a background thread, using the same
                    // master-or-client routing as the mute button. Outside a zone the only row is
                    // this speaker, so position is 0.
                    final int progress = seekBar.getProgress();
                    final int position = (int) seekBar.getTag();
                    new Thread() {
                        @Override
                        public void run() {

                            if (mJbaZone == null) {
                                mJbaSpeaker.setVolume(progress);
                                mJbaSpeaker.sendVolumeCommand(progress);
                                mVolumeBars.get(position).setProgress(progress);
                                mVolumeBars.get(position).setEnabled(true);
                            } else {
                                if (!JBAZoneController.getInstance().getAllMasterSpeakers().contains(mSpeakerList.get(position))) {
                                    String mac = mSpeakerList.get(position).getMacAddress();
                                    if (JBAZoneController.getInstance().getZone(mJbaSpeaker) != null) {
                                        for (JBASpeaker cs : JBAZoneController.getInstance().getZone(mJbaSpeaker).getClientSpeakerList()) {
                                            if (TextUtils.equals(cs.getMacAddress(), mac)) {
                                                mJbaZone.updateSpeakerVolume(cs, progress);
                                                break;
                                            }
                                        }
                                    }
                                    mSpeakerList.get(position).setVolume(progress);
                                } else {
                                    mJbaZone.updateSpeakerVolume(mJbaSpeaker, progress);
                                }
                            }

                        }
                    }.start();

                    // Re-enables refreshes right after the thread starts, not after the command
                    // has been sent.
                    isSeekUpdate = true;
                    notifyDataSetChanged();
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
     * View cache for one volume row, stored as the row view's tag.
     */
    private static class VolumeHolder {
        TextView txtSpeakerName;
        ImageView btnVolume;
        SeekBar seekVolume;
    }

    /**
     * Shows the source placeholder when the track has no art or an empty art URL, and clears
     * mAlbumArtUrl so the next real URL gets loaded. Otherwise it loads the image with Picasso
     * only when the URL differs from the one already shown, using the placeholder while loading
     * and on error.
     */
    private void downloadAlbumArt() {
        if (!mJbaSpeaker.getCurrentTrack().isAlbumArtPresent()) {
            mAlbumArtUrl = "";
            mImgAlbumArt.setImageResource(mCurrentSourceDrawable);
        } else {
            if (TextUtils.isEmpty(mJbaSpeaker.getCurrentTrack().getAlbumArt())) {
                mImgAlbumArt.setImageResource(mCurrentSourceDrawable);
                mAlbumArtUrl = "";
            } else if (!TextUtils.equals(mAlbumArtUrl, mJbaSpeaker.getCurrentTrack().getAlbumArt())) {
                mAlbumArtUrl = mJbaSpeaker.getCurrentTrack().getAlbumArt();
                LogUtils.d(TAG, "albumArt : ", mAlbumArtUrl);
                if (mAlbumArtUrl.equals("")) {
                    mImgAlbumArt.setImageDrawable(getActivity().getResources().getDrawable(mCurrentSourceDrawable));
                } else {
                    Picasso.with(getActivity()).
                            load(mAlbumArtUrl)
                            .placeholder(getActivity().getResources().getDrawable(mCurrentSourceDrawable))
                            .error(getActivity().getResources().getDrawable(mCurrentSourceDrawable))
                            .into(mImgAlbumArt);
                }
            }
        }
    }

    /**
     * Rebuilds the rows as the own speaker followed by the zone's clients. The mute cache for each
     * speaker is carried over by position. That only works while the zone keeps the same members
     * in the same order; rows past the saved values keep their own cache.
     */
    public void updateList() {
        // Snapshot of each old row's zone-mute cache, taken before the list is cleared.
        ArrayList<Integer> zoneMuteCachedList = new ArrayList<>();
        if (mSpeakerList != null) {
            for (JBASpeaker s : mSpeakerList) {
                zoneMuteCachedList.add(s.getZoneMuteCachedVolume());
            }
            mSpeakerList.clear();
        }
        mSpeakerList = new ArrayList<>();
        // A null zone means the speaker stands alone, which gives a single row.
        mJbaZone = JBAZoneController.getInstance().getZone(mJbaSpeaker);

        if (mJbaZone == null) {
            mSpeakerList.add(mJbaSpeaker);
        } else {
            mSpeakerList.add(mJbaSpeaker);
            mSpeakerList.addAll(mJbaZone.getClientSpeakerList());
        }

        if (zoneMuteCachedList != null && !zoneMuteCachedList.isEmpty()) {
            int i = 0;
            for (JBASpeaker s : mSpeakerList) {
                if (i < zoneMuteCachedList.size()) {
                    s.setZoneMuteCachedVolume(zoneMuteCachedList.get(i));
                }
                i++;
            }
        }
    }

    /**
     * Full refresh of the player from the speaker state. Order matters: updateMediaSource picks
     * mCurrentSourceDrawable, which downloadAlbumArt then reads. An exception is logged and ends
     * the refresh, so the later steps wait for the next call.
     */
    public void updateUI() {
        if (mJbaSpeaker != null) {
            try {
                // Shows or hides the loading dialog according to whether the speaker reports
                // itself busy.
                TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), getActivity(), null, "tag_loading", true);
                updateBtnPlayPauseText();
                updateTrackName();
                updateSettingsUI();
                updateTrackSeekBar();
                updateMediaSource();
                downloadAlbumArt();
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
    }

    /**
     * Shows the speaker's pending message, if it has one, in an alert that its OK button closes.
     */
    private void showSpeakerMsg() {
        if (mJbaSpeaker.isMsg()) {
            TreVoloUtility.showAlertDialog(getActivity(), mJbaSpeaker.getSpeakerMsg(), getString(R.string.messge_title), getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TreVoloUtility.dismissDialog(dialog);
                }
            }, null, false);
        }
    }

    /**
     * Publishes a readable source name to the singleton, then configures the controls for the
     * source and posts a bus event so other screens redraw their source text.
     */
    private void updateMediaSource() {
        MainSingleton singleton = MainSingleton.getInstance(getActivity());
        JBATrack track = mJbaSpeaker.getCurrentTrack();
        // The browse id is parsed as a number when present, and -1 means none. A non-numeric id
        // throws, and updateUI catches that and skips its remaining steps.
        int cbid = -1;
        if (!mJbaSpeaker.getBrowseId().isEmpty()) {
            cbid = Integer.valueOf(mJbaSpeaker.getBrowseId());
        }
        int source = TreVoloUtility.fixSource(mJbaSpeaker);

        switch (source) {
            case JBASpeakerConstants.USB_ID:
                singleton.setMediaSource(getActivity().getString(R.string.usb_media_source));
                break;
            case JBASpeakerConstants.MEDIA_SERVER_ID:
                singleton.setMediaSource(getActivity().getString(R.string.media_server_source));
                break;
            case JBASpeakerConstants.SPOTIFY_ID:
                singleton.setMediaSource(getActivity().getString(R.string.spotify_media_source));
                break;
            case JBASpeakerConstants.INTERNET_RADIO_ID:
            case JBASpeakerConstants.FAVORITES_ID:
                singleton.setMediaSource(getActivity().getString(R.string.radio_media_source));
                break;
            // For this source the name comes from the track's folder path: for Music/Albums/X it
            // is Music.
            case JBASpeakerConstants.DMR_CBID:
                // the media source is the first segment of the folder path
                if (track.getFolderPath() != null) {
                    // This is the text before the first '/', or the whole path when it has none.
                    if (track.getFolderPath().indexOf('/') < 0) {
                        singleton.setMediaSource(track.getFolderPath());
                    } else {
                        singleton.setMediaSource(track.getFolderPath().substring(0, track.getFolderPath().indexOf('/')));
                    }
                }
                break;
            case JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE:
                singleton.setMediaSource("");
                break;
            case JBASpeakerConstants.NO_MUSIC_SOURCE:
                singleton.setMediaSource("");
                break;
            default:
                singleton.setMediaSource("");
                break;
        }

        // A track with a known length and a name but no source and no browse id is treated as
        // coming from an unknown source. That shows the hint layout instead of the no-source
        // screen.
        if (track.getTotalDuration() != -1 && !TextUtils.isEmpty(track.getName()) && track.getSource() == JBASpeakerConstants.NO_MUSIC_SOURCE && cbid < 0) {
            updateSourceUIStatus(JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE);
        } else {
            updateSourceUIStatus(source);
        }

        MessageEvent message = new MessageEvent("BUSEVENT_UPDATE_MEDIA_SOURCE_TEXT");
        bus.post(message);


    }

    /**
     * Thumb used while the track bar is disabled: none on Marshmallow and later, and a different
     * drawable on Lollipop than on earlier releases.
     */
    private Drawable getNoSeekbarThumbByApiLevel() {
        if (TreVoloUtility.checkAPI(Build.VERSION_CODES.M)) {
            return null;
        } else if (TreVoloUtility.checkAPI(Build.VERSION_CODES.LOLLIPOP)) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.fake_seekbar_thumb_5);
        } else {
            return ContextCompat.getDrawable(getActivity(), R.drawable.fake_seekbar_thumb);
        }
    }

    /**
     * Sets visibility and seekability of the controls per source. Only USB and media-server tracks
     * can be sought. Radio and favorites get stop and favorite buttons, and unknown and renderer
     * sources hide the control bar behind a hint.
     */
    private void updateSourceUIStatus(int source) {
        switch (source) {
            case JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE:
            case JBASpeakerConstants.DMR_CBID:
                mSeekBarTrack.setEnabled(false);
                mSeekBarTrack.setThumb(getNoSeekbarThumbByApiLevel());
                mHintText.setVisibility(View.INVISIBLE);
                mImgAlbumArt.setVisibility(View.VISIBLE);
                mControlbar.setVisibility(View.GONE);
                mBtnStop.setVisibility(View.GONE);
                mBtnAddChannel.setVisibility(View.GONE);
                mControlHintText.setVisibility(View.VISIBLE);
                mBtnFavorite.setVisibility(View.GONE);
                break;
            // No source hides the art and controls, shows the no-song hint, and blanks the track
            // text and the elapsed time.
            case JBASpeakerConstants.NO_MUSIC_SOURCE:
                mSeekBarTrack.setEnabled(false);
                mSeekBarTrack.setThumb(getNoSeekbarThumbByApiLevel());
                mHintText.setVisibility(View.VISIBLE);
                mImgAlbumArt.setVisibility(View.GONE);
                mBtnAddChannel.setVisibility(View.GONE);
                mCurrentTrackDuration.setText("0:00");
                mControlbar.setVisibility(View.GONE);
                mBtnStop.setVisibility(View.GONE);
                mControlHintText.setVisibility(View.GONE);
                mTextTrackNameView.setText("");
                mTextArtistNameView.setText("");
                mBtnFavorite.setVisibility(View.GONE);
                break;
            case JBASpeakerConstants.SPOTIFY_ID:
                mHintText.setVisibility(View.INVISIBLE);
                mImgAlbumArt.setVisibility(View.VISIBLE);
                mSeekBarTrack.setEnabled(false);
                mSeekBarTrack.setThumb(getNoSeekbarThumbByApiLevel());
                mBtnAddChannel.setVisibility(View.VISIBLE);
                mControlbar.setVisibility(View.VISIBLE);
                mBtnStop.setVisibility(View.GONE);
                mControlHintText.setVisibility(View.GONE);
                mBtnFavorite.setVisibility(View.GONE);
                break;
            case JBASpeakerConstants.USB_ID:
            case JBASpeakerConstants.MEDIA_SERVER_ID:
                mHintText.setVisibility(View.INVISIBLE);
                mImgAlbumArt.setVisibility(View.VISIBLE);
                mSeekBarTrack.setEnabled(true);
                mSeekBarTrack.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.seekbar_thumb));
                mBtnAddChannel.setVisibility(View.VISIBLE);
                mControlbar.setVisibility(View.VISIBLE);
                mBtnStop.setVisibility(View.GONE);
                mControlHintText.setVisibility(View.GONE);
                mBtnFavorite.setVisibility(View.GONE);
                break;
            case JBASpeakerConstants.INTERNET_RADIO_ID:
            case JBASpeakerConstants.FAVORITES_ID:
                mHintText.setVisibility(View.INVISIBLE);
                mImgAlbumArt.setVisibility(View.VISIBLE);
                mSeekBarTrack.setEnabled(false);
                mSeekBarTrack.setThumb(getNoSeekbarThumbByApiLevel());
                mBtnAddChannel.setVisibility(View.VISIBLE);
                mControlbar.setVisibility(View.GONE);
                mBtnStop.setVisibility(View.VISIBLE);
                mControlHintText.setVisibility(View.GONE);
                mBtnFavorite.setVisibility(View.VISIBLE);
                // A favorite status of 1 shows the filled icon; any other value shows the empty
                // one.
                if (mJbaSpeaker.getFavoriteStatus() == 1) {
                    mBtnFavorite.setImageResource(R.drawable.btn_playpanel_favorite_big);
                } else {
                    mBtnFavorite.setImageResource(R.drawable.btn_playpanel_unfavorite_big);
                }
                break;
            default:
                break;
        }

        // Picks the placeholder that downloadAlbumArt uses later; sources not listed keep the
        // previous one.
        switch (source) {
            case JBASpeakerConstants.MEDIA_SERVER_ID:
            case JBASpeakerConstants.DMR_CBID:
                mCurrentSourceDrawable = R.drawable.no_mediaalbum;
                break;
            case JBASpeakerConstants.USB_ID:
                mCurrentSourceDrawable = R.drawable.no_usbalbum;
                break;
            case JBASpeakerConstants.INTERNET_RADIO_ID:
            case JBASpeakerConstants.FAVORITES_ID:
                mCurrentSourceDrawable = R.drawable.no_radioalbum;
                break;
            case JBASpeakerConstants.SPOTIFY_ID:
                mCurrentSourceDrawable = R.drawable.no_streamalbum;
                break;
            case JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE:
            case JBASpeakerConstants.NO_MUSIC_SOURCE:
                mCurrentSourceDrawable = R.drawable.album_default;
            default:
                break;
        }
    }

    /**
     * Redraws the dialog rows unless a drag is in progress.
     */
    private void updateVolumeSeekBar() {
        if (mVolumeAdapter != null && isSeekUpdate) {
            mVolumeAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Registers for bus events only once. When a speaker is already set, it re-attaches as
     * notifier and re-runs init so the views reflect the current state on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        if (mJbaSpeaker != null) {
            mJbaSpeaker.setNotifier(this);
            init();
        }



    }

    /**
     * Stops bus delivery; the zone receiver is dropped only when init registered it.
     */
    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);

        if (isZone) {
            unregisterBroadCastReceiver();
        }

    }


    /**
     * When the length is unknown (-1), max and progress are both the elapsed time, so the bar
     * shows full and the total reads as an infinity sign at a larger size. Otherwise 245 seconds
     * shows as 04:05 at 12sp.
     */
    private void updateTrackSeekBar() {
        if (isSeekUpdate) {
            JBATrack track = mJbaSpeaker.getCurrentTrack();

            if (track.getTotalDuration() != -1) {
                mSeekBarTrack.setMax(track.getTotalDuration());
                mSeekBarTrack.setProgress(track.getCurrentTime());
                int min = track.getTotalDuration() / 60 % 60;
                int sec = track.getTotalDuration() % 60;
                mTotalTrackDuration.setText(String.format("%02d%s%02d", min, ":", sec));
                mTotalTrackDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                mSeekBarTrack.setMax(track.getCurrentTime());
                mSeekBarTrack.setProgress(track.getCurrentTime());
                mTotalTrackDuration.setText("\u221E");
                mTotalTrackDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            mCurrentTrackDuration.setText(getCurrentTrackDuration(track));
        }
    }

    private void updateSettingsUI() {
        if (mJbaSpeaker.isShuffle()) {
            mBtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_shuffle_on));
        } else {
            mBtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_shuffle_off));
        }

        // Repeat modes not listed leave the icon unchanged.
        switch (mJbaSpeaker.getRepeatMode()) {
            case JBASpeakerConstants.REPEAT:
                mBtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_repeat_once));
                break;
            case JBASpeakerConstants.REPEAT_ALL:
                mBtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_repeat_all));
                break;
            case JBASpeakerConstants.REPEAT_OFF:
                mBtnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_repeat_off));
                break;
            default:
                break;
        }
    }

    /**
     * Playing shows pause on the play button and stop on the stop button, while stopped and paused
     * show a play icon on both. Other states leave them unchanged.
     */
    private void updateBtnPlayPauseText() {
        switch (mJbaSpeaker.getPlayStatus()) {
            case JBASpeakerConstants.PLAY:
                mBtnPlay.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_pause));
                mBtnStop.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_stop_big));
                break;
            case JBASpeakerConstants.STOP:
            case JBASpeakerConstants.PAUSE:
                mBtnPlay.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_play));
                mBtnStop.setImageDrawable(getResources().getDrawable(R.drawable.btn_player_play));
                break;
            default:
                break;
        }
    }

    /**
     * Speaker change callback registered through setNotifier. Only while the fragment is visible,
     * it posts the message check to the UI thread, where the alert must be shown.
     */
    @Override
    public void notifyDataSetChanged() {
        if (isVisible())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSpeakerMsg();
                }
            });
    }

    /**
     * Entry point for the host. It stores the speaker and, when the speaker is non-null, registers
     * for its callbacks and runs init at once, so the activity's player views must exist by then.
     */
    public void setSpeaker(JBASpeaker jbaSpeaker){
        this.mJbaSpeaker = jbaSpeaker;
        if(mJbaSpeaker!=null){
            mJbaSpeaker.setNotifier(this);
            init();
        }
    }
}
