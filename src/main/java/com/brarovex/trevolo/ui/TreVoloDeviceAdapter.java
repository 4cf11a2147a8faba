/*
 * Binds an ordered list of speakers to list rows, where a parallel integer list marks each row as
 * a zone master, a zone client or a free speaker. getView inflates or reuses a row, sets its
 * header, icons and dividers by that role, tags the click targets with a position, then fills in
 * the speaker name, zone name, transport buttons and cover image. Client rows take their track and
 * their click position from the nearest master row above them. Callers must keep the speaker list
 * and the role list aligned index by index, pass new data through updateItems, and set both
 * listeners before any row is tapped.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.view.CircleImageView;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.manager.JBAZone;
import com.microchip.ja.android.manager.JBAZoneManager;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBATrack;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The superclass is given no items, so its own storage stays empty; every count and item comes
 * from the overridden methods reading mOrderSpeakerList.
 */
public class TreVoloDeviceAdapter extends ArrayAdapter<JBASpeaker> {

    private static final String TAG = TreVoloDeviceAdapter.class.getSimpleName();

    private JBAZoneManager mZoneManager;
    private ArrayList<JBASpeaker> mSpeakerList;
    /**
     * Searched by master speaker to find a zone's name and whether that zone has any client
     * speakers.
     */
    private ArrayList<JBAZone> mZoneList;
    /**
     * Source of every row; index i here must describe the same row as index i in
     * mMasterClientCheckList.
     */
    private ArrayList<JBASpeaker> mOrderSpeakerList;
    private OnSpeakerItemClickListener mOnSpeakerItemClick;
    private OnZoneMenuItemClickListener mOnMenuItemClick;
    private Context mContext;
    private String mAlbumArtUrl;
    /**
     * Fallback cover image, rewritten by downloadAlbumArt for each row it binds and then used as
     * placeholder and error image.
     */
    private int mCurrentSourceDrawable;
    /**
     * Role of each row, compared with MASTERSPEAKER_ZONE and CLIENTSPEAKER_ZONE; any other value
     * is handled as a free speaker.
     */
    private ArrayList<Integer> mMasterClientCheckList;

    public TreVoloDeviceAdapter(final Context context, final int resource, final ArrayList<JBASpeaker> speakerList,
                                final ArrayList<JBAZone> zoneList, final ArrayList<JBASpeaker> orderSpeakerList,
                                final ArrayList<Integer> masterClientCheckList) {
        // Only the resource id goes to the superclass; rows are inflated from list_speaker_item in
        // getView.
        super(context, resource);
        mZoneManager = JBAZoneManager.getInstance();
        mContext = context;
        mSpeakerList = speakerList;
        mZoneList = zoneList;
        mMasterClientCheckList = masterClientCheckList;
        mOrderSpeakerList = orderSpeakerList;
    }

    @Override
    public int getCount() {
        // The row count follows the ordered speaker list, so the role list must be at least this
        // long, since getView indexes it with the same positions.
        return mOrderSpeakerList.isEmpty() ? 0 : mOrderSpeakerList.size();
    }

    /**
     * Only swaps the list references; it does not call notifyDataSetChanged, so the caller must do
     * that for the list to redraw.
     */
    public void updateItems(ArrayList<JBASpeaker> speakerList, ArrayList<JBAZone> zoneList,
                            ArrayList<JBASpeaker> orderSpeakerList, ArrayList<Integer> masterClientCheckList) {
        mSpeakerList = speakerList;
        mZoneList = zoneList;
        mMasterClientCheckList = masterClientCheckList;
        mOrderSpeakerList = orderSpeakerList;
    }

    @Override
    public JBASpeaker getItem(int position) {
        // Positions outside the ordered list throw IndexOutOfBoundsException from ArrayList.get.
        return mOrderSpeakerList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are row positions, so they change whenever the ordered list is reordered.
        return position;
    }

    public void setSpeakerItemClickListener(final OnSpeakerItemClickListener listener) {
        mOnSpeakerItemClick = listener;
    }

    public void setMenuItemClickListener(final OnZoneMenuItemClickListener listener) {
        mOnMenuItemClick = listener;
    }

    @Override
    public int getViewTypeCount() {
        // With a single view type, any recycled row can be rebound to any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        SpeakerHolder mHolder;
        // A new row gets its view references looked up once and cached in a holder on the view's
        // tag; a recycled row reuses that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_speaker_item, parent, false);
            mHolder = new SpeakerHolder();
            mHolder.speakerInfoLayout = (LinearLayout) convertView.findViewById(R.id.speakerInfoLayout);
            mHolder.coverIcon = (CircleImageView) convertView.findViewById(R.id.playpanel_coverimage);
            mHolder.txtSpeakerName = (TextView) convertView.findViewById(R.id.txt_speaker_name);
            // Selected state is set once at inflation so text that uses marquee ellipsizing can
            // scroll without needing focus.
            mHolder.txtSpeakerName.setSelected(true);
            mHolder.playIcon = (ImageView) convertView.findViewById(R.id.playpanel_play_button);
            mHolder.stopIcon = (ImageView) convertView.findViewById(R.id.playpanel_stop_button);
            mHolder.prevIcon = (ImageView) convertView.findViewById(R.id.playpanel_prev_button);
            mHolder.fwdIcon = (ImageView) convertView.findViewById(R.id.playpanel_next_button);
            mHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id.playpanel_favorite_button);
            mHolder.playpanellayout = (LinearLayout) convertView.findViewById(R.id.playpanel_layout);
            mHolder.trackName = (TextView) convertView.findViewById(R.id.playpanel_track_text);
            mHolder.trackName.setSelected(true);
            mHolder.artistName = (TextView) convertView.findViewById(R.id.playpanel_artist_text);
            mHolder.artistName.setSelected(true);
            mHolder.infoIcon = (ImageView) convertView.findViewById(R.id.info_icon);
            mHolder.zoneLayout = (LinearLayout) convertView.findViewById(R.id.grouppanel_layout);
            mHolder.zoneName = (TextView) convertView.findViewById(R.id.group_name);
            mHolder.speakerIcon = (ImageView) convertView.findViewById(R.id.speaker_icon);
            mHolder.zoneDivider = convertView.findViewById(R.id.zone_divider);
            mHolder.freeDivider = convertView.findViewById(R.id.free_divider);
            mHolder.moreIcon = (ImageView) convertView.findViewById(R.id.more_icon);
            convertView.setTag(mHolder);
        } else {
            mHolder = (SpeakerHolder) convertView.getTag();
        }
        // A recycled row may still show the panel from its earlier position, so it is hidden
        // first; setPlayPanelVisibility opens it again only for a speaker that is playing or
        // paused.
        mHolder.playpanellayout.setVisibility(View.GONE);
        // A master row shows the zone header and info icon; the zone divider appears only when the
        // next row is one of its clients. Example: roles master, client, client, free give zone
        // divider, zone divider, free divider, free divider.
        if (mMasterClientCheckList.get(position) == TreVoloConstants.MASTERSPEAKER_ZONE) {
            mHolder.zoneLayout.setVisibility(View.VISIBLE);
            mHolder.speakerIcon.setVisibility(View.VISIBLE);
            mHolder.speakerInfoLayout.setEnabled(true);
            mHolder.infoIcon.setVisibility(View.VISIBLE);
            if (mMasterClientCheckList.size() > (position + 1) &&
                    mMasterClientCheckList.get(position + 1) != TreVoloConstants.CLIENTSPEAKER_ZONE) {
                mHolder.zoneDivider.setVisibility(View.GONE);
                mHolder.freeDivider.setVisibility(View.VISIBLE);
            } else if (mMasterClientCheckList.size() == (position + 1)) {
                mHolder.zoneDivider.setVisibility(View.GONE);
                mHolder.freeDivider.setVisibility(View.VISIBLE);
            } else {
                mHolder.zoneDivider.setVisibility(View.VISIBLE);
                mHolder.freeDivider.setVisibility(View.GONE);
            }
        } else if (mMasterClientCheckList.get(position) == TreVoloConstants.CLIENTSPEAKER_ZONE) {
            mHolder.zoneLayout.setVisibility(View.GONE);
            mHolder.speakerIcon.setVisibility(View.INVISIBLE);
            mHolder.speakerInfoLayout.setEnabled(false);
            mHolder.infoIcon.setVisibility(View.GONE);
            if (mMasterClientCheckList.size() > (position + 1) &&
                    mMasterClientCheckList.get(position + 1) != TreVoloConstants.CLIENTSPEAKER_ZONE) {
                mHolder.zoneDivider.setVisibility(View.GONE);
                mHolder.freeDivider.setVisibility(View.VISIBLE);
            } else if (mMasterClientCheckList.size() == (position + 1)) {
                mHolder.zoneDivider.setVisibility(View.GONE);
                mHolder.freeDivider.setVisibility(View.VISIBLE);
            } else {
                mHolder.zoneDivider.setVisibility(View.VISIBLE);
                mHolder.freeDivider.setVisibility(View.GONE);
            }
        } else {
            mHolder.zoneLayout.setVisibility(View.GONE);
            mHolder.speakerIcon.setVisibility(View.VISIBLE);
            mHolder.speakerInfoLayout.setEnabled(true);
            mHolder.zoneDivider.setVisibility(View.GONE);
            mHolder.freeDivider.setVisibility(View.VISIBLE);
            mHolder.infoIcon.setVisibility(View.VISIBLE);
        }

        setListener(mHolder, position);
        setContent(mHolder, position);
        return convertView;


    }

    /**
     * Places one play panel per zone at its last row. A master shows it only if its zone, found by
     * equals on the master speaker, has no clients; a client shows it only when no client row
     * follows. Example: roles master, client, client leave rows 0 and 1 hidden and show row 2.
     */
    private void setPlayPanelVisibility(SpeakerHolder mHolder, int position) {
        if (mMasterClientCheckList.get(position) == TreVoloConstants.MASTERSPEAKER_ZONE) {
            for (JBAZone zone : mZoneList) {
                if (zone.getMasterSpeaker().equals(mOrderSpeakerList.get(position)) &&
                        zone.getClientSpeakerList().isEmpty()) {
                    if (mHolder.playpanellayout.getVisibility() != View.VISIBLE) {
                        mHolder.playpanellayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (mMasterClientCheckList.get(position) == TreVoloConstants.CLIENTSPEAKER_ZONE) {
            if (mMasterClientCheckList.size() > (position + 1) &&
                    mMasterClientCheckList.get(position + 1) == TreVoloConstants.CLIENTSPEAKER_ZONE) {
                mHolder.playpanellayout.setVisibility(View.GONE);
            } else {
                if (mHolder.playpanellayout.getVisibility() != View.VISIBLE) {
                    mHolder.playpanellayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (mHolder.playpanellayout.getVisibility() != View.VISIBLE) {
                mHolder.playpanellayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tags every click target with a position; for a client row this is the index of the nearest
     * master at or above it, so taps on client rows report their zone's master. If no master is
     * found above, the row's own position stays.
     */
    private void setListener(SpeakerHolder mHolder, int position) {
        if (mMasterClientCheckList.get(position) == TreVoloConstants.CLIENTSPEAKER_ZONE) {
            for (int i = position; i >= 0; i--) {
                if (mMasterClientCheckList.get(i) == TreVoloConstants.MASTERSPEAKER_ZONE) {
                    position = i;
                    break;
                }
            }
        }
        mHolder.speakerInfoLayout.setTag(position);
        mHolder.playIcon.setTag(position);
        mHolder.stopIcon.setTag(position);
        mHolder.prevIcon.setTag(position);
        mHolder.fwdIcon.setTag(position);
        mHolder.favoriteIcon.setTag(position);
        mHolder.infoIcon.setTag(position);
        mHolder.moreIcon.setTag(position);

        mHolder.speakerInfoLayout.setOnClickListener(this.mSpeakerItemClickListener);
        mHolder.playIcon.setOnClickListener(this.mSpeakerItemClickListener);
        mHolder.stopIcon.setOnClickListener(this.mSpeakerItemClickListener);
        mHolder.prevIcon.setOnClickListener(this.mSpeakerItemClickListener);
        mHolder.fwdIcon.setOnClickListener(this.mSpeakerItemClickListener);
        mHolder.favoriteIcon.setOnClickListener(this.mSpeakerItemClickListener);
        mHolder.infoIcon.setOnClickListener(this.mSpeakerItemClickListener);
        // A new listener is attached on each bind, but it reads the tag when tapped, so it reports
        // the position from the latest binding.
        mHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGroupMenuSelection((int) v.getTag(), v);
            }
        });
    }

    /**
     * Fills the row from the speaker whose track it should show: the row's own speaker for masters
     * and free speakers, the zone master for clients. Text is set only when it differs, which
     * avoids rewriting views on each rebind.
     */
    private void setContent(SpeakerHolder mHolder, int position) {
        JBASpeaker speaker = mOrderSpeakerList.get(position);
        final JBATrack trackInfo;

        if (!TextUtils.equals(mHolder.txtSpeakerName.getText().toString(), speaker.getName())) {
            mHolder.txtSpeakerName.setText(speaker.getName());
        }
        // The zone name comes from the first zone whose master equals this speaker; only master
        // rows show the header that holds it.
        if (mMasterClientCheckList.get(position) == TreVoloConstants.MASTERSPEAKER_ZONE) {
            for (JBAZone zone : mZoneList) {
                if (zone.getMasterSpeaker().equals(speaker)) {
                    mHolder.zoneName.setText(zone.getZoneName());
                    break;
                }
            }
        } else if (mMasterClientCheckList.get(position) == TreVoloConstants.CLIENTSPEAKER_ZONE) {
            // a client row shows the track of its master speaker
            for (int i = position; i >= 0; i--) {
                // If no master lies above, the client's own speaker is used.
                if (mMasterClientCheckList.get(i) == TreVoloConstants.MASTERSPEAKER_ZONE) {
                    speaker = mOrderSpeakerList.get(i);
                    break;
                }
            }
        } else {
            speaker = mOrderSpeakerList.get(position);
        }
        // The list may hold a null speaker; the row is then left with only the layout applied by
        // getView.
        if (speaker == null) {
            LogUtils.e(TAG, "Cant find master or free speaker to setcontent");
            return;
        }

        trackInfo = speaker.getCurrentTrack();
        if (trackInfo != null) {
            int source = trackInfo.getSource();
            String albumurl = trackInfo.getAlbumArt();
            // A track with a negative source is treated as internet radio when it is playing, has
            // a name, and its album art URL contains the fixed host substring, so it gets the
            // radio button set below.
            if (!TextUtils.isEmpty(trackInfo.getName())
                    && speaker.isPlaying()
                    && albumurl != null
                    && source < 0
                    && albumurl.toLowerCase().contains("logo.vtuner.net")) {
                source = JBASpeakerConstants.INTERNET_RADIO_CBID;
            }
            // Radio and favorites show only the stop button. The favorite image is still chosen
            // from getFavoriteStatus, where 1 selects the filled image, though the button itself
            // is hidden.
            if (source == JBASpeakerConstants.INTERNET_RADIO_CBID || source == JBASpeakerConstants.FAVORITES_CBID) { //radio playing
                mHolder.prevIcon.setVisibility(View.GONE);
                mHolder.fwdIcon.setVisibility(View.GONE);
                mHolder.playIcon.setVisibility(View.GONE);
                mHolder.stopIcon.setVisibility(View.VISIBLE);
                mHolder.favoriteIcon.setVisibility(View.GONE);
                if (speaker.getFavoriteStatus() == 1) {
                    mHolder.favoriteIcon.setImageResource(R.drawable.btn_playpanel_favorite);
                } else {
                    mHolder.favoriteIcon.setImageResource(R.drawable.btn_playpanel_unfavorite);
                }
            } else if (source == JBASpeakerConstants.DMR_CBID || source == JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE || source == JBASpeakerConstants.NO_MUSIC_SOURCE) {
                mHolder.prevIcon.setVisibility(View.GONE);
                mHolder.fwdIcon.setVisibility(View.GONE);
                mHolder.playIcon.setVisibility(View.GONE);
                mHolder.stopIcon.setVisibility(View.GONE);
                mHolder.favoriteIcon.setVisibility(View.GONE);
            } else {
                mHolder.prevIcon.setVisibility(View.VISIBLE);
                mHolder.fwdIcon.setVisibility(View.VISIBLE);
                mHolder.playIcon.setVisibility(View.VISIBLE);
                mHolder.stopIcon.setVisibility(View.GONE);
                mHolder.favoriteIcon.setVisibility(View.GONE);
            }
            // While playing, the play button shows the pause image; while paused it shows the play
            // image; in any other state the panel stays hidden.
            if (speaker.isPlaying()) {
                if (!TextUtils.equals(mHolder.trackName.getText(), trackInfo.getName())) {
                    mHolder.trackName.setText(trackInfo.getName());
                }
                if (!TextUtils.equals(mHolder.artistName.getText(), trackInfo.getArtistName())) {
                    mHolder.artistName.setText(trackInfo.getArtistName());
                }
                mHolder.playIcon.setImageResource(R.drawable.btn_playpanel_pause);
                setPlayPanelVisibility(mHolder, position);
            } else if (speaker.isPause()) {
                if (!TextUtils.equals(mHolder.trackName.getText(), trackInfo.getName())) {
                    mHolder.trackName.setText(trackInfo.getName());
                }
                if (!TextUtils.equals(mHolder.artistName.getText(), trackInfo.getArtistName())) {
                    mHolder.artistName.setText(trackInfo.getArtistName());
                }
                mHolder.playIcon.setImageResource(R.drawable.btn_playpanel_play);
                setPlayPanelVisibility(mHolder, position);
            } else {
                mHolder.playpanellayout.setVisibility(View.GONE);
            }
            // The cover image is loaded for every row with a current track, even when its panel is
            // hidden.
            downloadAlbumArt(mHolder, speaker);
        } else {
            mHolder.playpanellayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses a fallback image by the track's reported source, then shows the album art or that
     * fallback. It reads getSource again, so a track that setContent treated as radio gets the
     * fallback for its own negative source. The caller must pass a speaker whose current track is
     * not null. Media server falls through to the DMR image, internet radio to the favorites
     * image, and unknown source to the no-source image.
     */
    private void downloadAlbumArt(SpeakerHolder mHolder, JBASpeaker mSpeaker) {
        JBATrack trackInfo;
        int source;
        trackInfo = mSpeaker.getCurrentTrack();
        source = trackInfo.getSource();
        switch (source) {
            case JBASpeakerConstants.USB_CBID:
                // USB
                mCurrentSourceDrawable = R.drawable.ic_nousb_buttombar_47dp;
                break;
            case JBASpeakerConstants.MEDIA_SERVER_CBID:
                // FILE
            case JBASpeakerConstants.DMR_CBID:
                // Nomedia
                mCurrentSourceDrawable = R.drawable.ic_nomedia_buttombar_47dp;
                break;
            case JBASpeakerConstants.INTERNET_RADIO_CBID:
                // RADIO
            case JBASpeakerConstants.FAVORITES_CBID:
                mCurrentSourceDrawable = R.drawable.ic_noradio_buttombar_47dp;
                break;
            case JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE:
                // Offline
            case JBASpeakerConstants.NO_MUSIC_SOURCE:
                // Disconnect
                mCurrentSourceDrawable = R.drawable.ic_no_album_for_buttombar_47dp;
                break;
            case JBASpeakerConstants.SPOTIFY_CBID:
                // Internet Streaming
                mCurrentSourceDrawable = R.drawable.ic_nostreaming_buttombar_47dp;
                break;
            default:
                mCurrentSourceDrawable = R.drawable.ic_no_album_for_buttombar_47dp;
                break;
        }

        // The fallback image is set directly when the track reports no album art or an empty URL;
        // mAlbumArtUrl is cleared in both cases, and a load still pending for the row this view
        // showed before is cancelled so it cannot replace the fallback later.
        if (!mSpeaker.getCurrentTrack().isAlbumArtPresent()) {
            mAlbumArtUrl = "";
            Picasso.with(mContext).cancelRequest(mHolder.coverIcon);
            mHolder.coverIcon.setImageResource(mCurrentSourceDrawable);
        } else {
            if (TextUtils.isEmpty(mSpeaker.getCurrentTrack().getAlbumArt())) {
                Picasso.with(mContext).cancelRequest(mHolder.coverIcon);
                mHolder.coverIcon.setImageResource(mCurrentSourceDrawable);
                mAlbumArtUrl = "";
            } else {
                mAlbumArtUrl = mSpeaker.getCurrentTrack().getAlbumArt();
                // Placeholder and error both use the source fallback, so a failed or slow download
                // still shows the image for that source. Loading into the same ImageView replaces
                // Picasso's earlier request for it, so a recycled row does not receive the
                // previous row's art.
                Picasso.with(mContext).load(mAlbumArtUrl).placeholder(mContext.getResources().getDrawable(mCurrentSourceDrawable)).error( mContext.getResources().getDrawable(mCurrentSourceDrawable)).into(mHolder.coverIcon);
            }
        }
    }

    /**
     * Created once for each inflated row and kept in the row's tag, so rebinding skips the
     * findViewById lookups.
     */
    private static class SpeakerHolder {
        LinearLayout speakerInfoLayout;
        CircleImageView coverIcon;
        TextView txtSpeakerName;
        ImageView speakerIcon;
        ImageView playIcon;
        ImageView stopIcon;
        ImageView prevIcon;
        ImageView fwdIcon;
        ImageView favoriteIcon;
        ImageView infoIcon;
        TextView zoneName;
        TextView trackName;
        TextView artistName;
        LinearLayout zoneLayout;
        View zoneDivider;
        View freeDivider;
        LinearLayout playpanellayout;
        ImageView moreIcon;
    }

    /**
     * Receives the id of the tapped view, which tells which button was pressed, and the tagged
     * position, which is the master's position for client rows.
     */
    public interface OnSpeakerItemClickListener {
        void OnSpeakerItemClicked(final int actionId,
                                  final int position);

        void OnZoneSpeakerItemClicked(final int actionId,
                                      final int position);
    }

    /**
     * Receives the id of the chosen zone_menu item and the position from the more icon's tag.
     */
    public interface OnZoneMenuItemClickListener {
        void onZoneItemClicked(final int itemId,
                               final int position);
    }

    /**
     * One listener shared by all rows; it casts the view tag set in setListener to int and
     * requires mOnSpeakerItemClick to be set before any tap.
     */
    private View.OnClickListener mSpeakerItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mOnSpeakerItemClick.OnSpeakerItemClicked(v.getId(), (int) v.getTag());
        }
    };

    /**
     * Builds a new popup on each tap, anchored to the tapped icon. The chosen item id and the zone
     * position are passed on; returning false reports the click as not consumed.
     */
    private void handleGroupMenuSelection(final int position, View view) {
        final PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (final MenuItem item) {
                mOnMenuItemClick.onZoneItemClicked(item.getItemId(), position);
                return false;
            }
        });

        popupMenu.inflate(R.menu.zone_menu);
        popupMenu.show();
    }

    /**
     * Compares each speaker's stored old track name with its current one; on a change it stores
     * the new name and asks for a redraw, otherwise it redraws only if the speaker's change flag
     * is set. Example: old "A", current "B" stores "B" and notifies, and a second call with "B"
     * notifies only if the flag is set. Every speaker must have a current track, and
     * notifyDataSetChanged may run several times in one pass.
     */
    public void updateTrackContent() {
        for (int position = 0; position < mOrderSpeakerList.size(); position++) {
            JBASpeaker speaker = mOrderSpeakerList.get(position);
            if ((TextUtils.isEmpty(speaker.getOldTrackName()) && !TextUtils.isEmpty(speaker.getCurrentTrack().getName())) || !TextUtils.equals(speaker.getOldTrackName(), speaker.getCurrentTrack().getName())) {
                speaker.setOldTrackName(speaker.getCurrentTrack().getName());
                notifyDataSetChanged();
            } else if (speaker.getIsChangeStatus()) {
                notifyDataSetChanged();
            }
        }
    }
}
