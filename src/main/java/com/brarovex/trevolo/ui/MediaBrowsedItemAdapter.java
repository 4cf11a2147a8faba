/*
 * Fills a list with items browsed on a speaker and loads further pages on demand: when the last
 * loaded row is bound and the speaker reports more items, it asks the speaker for the next index.
 * Directory rows and track rows show a preset badge when the item matches one of the first six
 * preset slots for the current source. They also show an animated playing icon when the speaker's
 * current playing track matches the row. In server mode, directory rows instead list media servers
 * with an add or remove toggle, and the adapter itself handles the toggle's clicks by updating
 * DLNAServerDB and redrawing.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.db.DLNAServerDB;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.brarovex.trevolo.view.CircleImageView;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.models.JBABrowsedItem;
import com.microchip.ja.android.models.JBAPresetStatus;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBATrack;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MediaBrowsedItemAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = MediaBrowsedItemAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<JBABrowsedItem> mBrowsedList;
    private JBASpeaker mJbaSpeaker;
    /**
     * Source id of the list being browsed; only presets whose source id equals it are matched
     * against row names.
     */
    private int mCurrentPresetType;
    /**
     * Set through showServerOperation; setting it does not redraw, so rows already on screen keep
     * their look until they are bound again.
     */
    private boolean showServerOperation = false;
    private JBATrack mCurrentTrack;

    public MediaBrowsedItemAdapter(Context context, ArrayList<JBABrowsedItem> list, JBASpeaker speaker, int type) {
        mContext = context;
        mBrowsedList = list;
        mJbaSpeaker = speaker;
        mCurrentPresetType = type;
    }

    @Override
    public int getCount() {
        return mBrowsedList == null ? 0 : mBrowsedList.size();
    }

    @Override
    public JBABrowsedItem getItem(int i) {
        return mBrowsedList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int nextIndex;
        // request the next page when the last loaded item is shown
        if (position == (mBrowsedList.size()-1)) {
            nextIndex=position+1;
            // getTempCount holds the last index requested, which stops repeat requests when the
            // last row is bound more than once. Example: with 20 items loaded and the speaker
            // reporting 50, binding row 19 gives nextIndex 20, which is stored and sent; binding
            // row 19 again finds tempCount 20 and sends nothing. Once 50 items are loaded, the
            // size check stops paging.
            if(mBrowsedList.size() < mJbaSpeaker.getItemCount() && nextIndex != mJbaSpeaker.getTempCount())
            {
                mJbaSpeaker.setTempCount(nextIndex);
                mJbaSpeaker.sendUpdateCommand(nextIndex);
            }
        }

        ViewHolder viewHolder;
        // A new row is inflated and its six views cached in a ViewHolder; a recycled row reuses
        // the holder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_browsed_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.folderIcon = (ImageView) convertView.findViewById(R.id.browseditem_folder_icon);
            viewHolder.mediaSourceIcon = (CircleImageView) convertView.findViewById(R.id.browseditem_media_icon);
            viewHolder.mediaSourceName = (TextView) convertView.findViewById(R.id.browseditem_name);
            viewHolder.playingIcon = (ImageView) convertView.findViewById(R.id.browseditem_playing_icon);
            viewHolder.presetIcon = (ImageView) convertView.findViewById(R.id.browseditem_preset_icon);
            viewHolder.serverIcon = (ImageView) convertView.findViewById(R.id.browseditem_server_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mediaSourceName.setText(mBrowsedList.get(position).getName());
        int presetNumber;
        SparseArray<JBAPresetStatus> mapPresetStatus;
        switch (mBrowsedList.get(position).getType()) {
            case JBASpeakerConstants.TYPE_DIRECTORY:
                // Directory rows show folderIcon and hide mediaSourceIcon; INVISIBLE keeps the
                // hidden view's space in the layout.
                viewHolder.folderIcon.setVisibility(View.VISIBLE);
                viewHolder.mediaSourceIcon.setVisibility(View.INVISIBLE);

                // Normal folder browsing: folder image, no server toggle, plus the preset and
                // playing checks.
                if (!showServerOperation) {
                    viewHolder.folderIcon.setImageResource(R.drawable.ic_folder_24dp);
                    viewHolder.serverIcon.setVisibility(View.GONE);

                    // find the preset slot whose title matches this item
                    presetNumber = -1;
                    mapPresetStatus = mJbaSpeaker.getPresetStatus();
                    // Slot i shows as preset i+1, so only slots 0 to 5, which have an icon, are
                    // matched. When several slots match, the highest index wins, since the loop
                    // does not stop. Folder rows skip presets with type id 2.
                    for (int i=0;(i<mapPresetStatus.size()) && (i<6);i++) {
                        if ( (mapPresetStatus.get(i) != null) && (mapPresetStatus.get(i).getSourceId() == mCurrentPresetType) && (mapPresetStatus.get(i).getTypeId() != TreVoloConstants.PRESET_TYPE_SONG)) {
                            if (TextUtils.equals(mapPresetStatus.get(i).getTitle(), mBrowsedList.get(position).getName())) {
                                presetNumber = i + 1;
                            } else if ( (mapPresetStatus.get(i).getTitle().length()>60) &&  (mBrowsedList.get(position).getName().length()>60) && (TextUtils.equals(mapPresetStatus.get(i).getTitle().substring(0, 59), mBrowsedList.get(position).getName().substring(0, 59)))  ) {
                                presetNumber = i + 1;
                            }
                        }
                    }
                    // The loop bound keeps presetNumber at -1 or between 1 and 6, so a positive
                    // value always picks one of the six badges.
                    if (presetNumber > 0) {
                        switch (presetNumber) {
                            case 1:
                                viewHolder.presetIcon.setImageResource(R.drawable.ic_channel1_24dp);
                                break;
                            case 2:
                                viewHolder.presetIcon.setImageResource(R.drawable.ic_channel2_24dp);
                                break;
                            case 3:
                                viewHolder.presetIcon.setImageResource(R.drawable.ic_channel3_24dp);
                                break;
                            case 4:
                                viewHolder.presetIcon.setImageResource(R.drawable.ic_channel4_24dp);
                                break;
                            case 5:
                                viewHolder.presetIcon.setImageResource(R.drawable.ic_channel5_24dp);
                                break;
                            case 6:
                                viewHolder.presetIcon.setImageResource(R.drawable.ic_channel6_24dp);
                                break;
                            default:
                                break;
                        }
                        viewHolder.presetIcon.setVisibility(View.VISIBLE);
                    } else {
                        // The badge must be hidden explicitly because a recycled row may still
                        // show the preset of the item it held before.
                        viewHolder.presetIcon.setVisibility(View.INVISIBLE);
                    }

                    // check whether current playing starting from this folder, not from the source menu
                    boolean isPlayingHere = false;
                    // The folder counts as playing when the track's folder path, split on "/",
                    // contains the speaker's title at some level and the next level equals this
                    // row's name. Example: path "Music/Rock/Live" with title "Music" marks row
                    // "Rock" but not "Live". The isPlaying check means a paused track shows no
                    // animation.
                    if ( (mJbaSpeaker != null) && (mJbaSpeaker.getCurrentTrack() != null) && (mJbaSpeaker.getCurrentTrack().getFolderPath() != null) && (mJbaSpeaker.isPlaying()) ) {
                        JBATrack folderTrack = mJbaSpeaker.getCurrentTrack();
                        String[] paths = folderTrack.getFolderPath().split("/");
                        for (int i=0;i<paths.length;i++) {
                            if (TextUtils.equals(mJbaSpeaker.getTitle(), paths[i])) {
                                if ( (i+1) < paths.length) {
                                    if (TextUtils.equals(mBrowsedList.get(position).getName(), paths[i+1])) {
                                        isPlayingHere = true;
                                    }
                                }
                            }
                        }
                    }
                    // playingIcon must hold an AnimationDrawable or the cast throws.
                    if (!isPlayingHere) {
                        viewHolder.playingIcon.setVisibility(View.INVISIBLE);
                        ((AnimationDrawable) viewHolder.playingIcon.getDrawable()).stop();
                    } else {
                        viewHolder.playingIcon.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) viewHolder.playingIcon.getDrawable()).start();
                    }
                } else {
                    // Server mode: device image, no playing or preset icons, and a toggle showing
                    // a check when the name is already in DLNAServerDB and an add icon otherwise.
                    viewHolder.folderIcon.setImageResource(R.drawable.ic_device_24dp);
                    viewHolder.playingIcon.setVisibility(View.INVISIBLE);
                    ((AnimationDrawable) viewHolder.playingIcon.getDrawable()).stop();
                    viewHolder.presetIcon.setVisibility(View.GONE);
                    viewHolder.serverIcon.setVisibility(View.VISIBLE);
                    if (DLNAServerDB.isServerAdded(mContext, mBrowsedList.get(position).getName())) {
                        viewHolder.serverIcon.setImageResource(R.drawable.btn_server_check);
                    } else {
                        viewHolder.serverIcon.setImageResource(R.drawable.btn_server_add);
                    }
                    // The tag carries this row's position for onClick; it is set on every bind
                    // because a recycled row may now show another position.
                    viewHolder.serverIcon.setOnClickListener(this);
                    viewHolder.serverIcon.setTag(position);
                }
                // Picasso is given the target again on every bind, so a recycled row's earlier
                // load is replaced rather than showing the wrong image. Its placeholder keeps the
                // device icon on server rows.
                Picasso.with(mContext).load(mBrowsedList.get(position).getIconUrl())
                        .placeholder(showServerOperation ? R.drawable.ic_device_24dp : R.drawable.ic_folder_24dp).fit()
                        .into(viewHolder.folderIcon);
                break;
            // Tracks and every non-directory type show mediaSourceIcon and never the server
            // toggle.
            default: // track or other item
                viewHolder.folderIcon.setVisibility(View.INVISIBLE);
                viewHolder.mediaSourceIcon.setVisibility(View.VISIBLE);
                viewHolder.serverIcon.setVisibility(View.GONE);

                // find the preset slot whose title matches this item
                presetNumber = -1;
                mapPresetStatus = mJbaSpeaker.getPresetStatus();
                for (int i=0;(i<mapPresetStatus.size()) && (i<6);i++) {
                    // Same match as for folders, except that folder-type presets are skipped here
                    // instead of song-type ones.
                    if ( (mapPresetStatus.get(i) != null) && (mapPresetStatus.get(i).getSourceId() == mCurrentPresetType) && (mapPresetStatus.get(i).getTypeId() != TreVoloConstants.PRESET_TYPE_FOLDER)) {
                        if (TextUtils.equals(mapPresetStatus.get(i).getTitle(), mBrowsedList.get(position).getName())) {
                            presetNumber = i + 1;
                        } else if ( (mapPresetStatus.get(i).getTitle().length()>60) &&  (mBrowsedList.get(position).getName().length()>60) && (TextUtils.equals(mapPresetStatus.get(i).getTitle().substring(0, 59), mBrowsedList.get(position).getName().substring(0, 59)))  ) {
                            presetNumber = i + 1;
                        }
                    }
                }
                if (presetNumber>0) {
                    switch (presetNumber) {
                        case 1:
                            viewHolder.presetIcon.setImageResource(R.drawable.ic_channel1_24dp);
                            break;
                        case 2:
                            viewHolder.presetIcon.setImageResource(R.drawable.ic_channel2_24dp);
                            break;
                        case 3:
                            viewHolder.presetIcon.setImageResource(R.drawable.ic_channel3_24dp);
                            break;
                        case 4:
                            viewHolder.presetIcon.setImageResource(R.drawable.ic_channel4_24dp);
                            break;
                        case 5:
                            viewHolder.presetIcon.setImageResource(R.drawable.ic_channel5_24dp);
                            break;
                        case 6:
                            viewHolder.presetIcon.setImageResource(R.drawable.ic_channel6_24dp);
                            break;
                        default:
                            break;
                    }
                    viewHolder.presetIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.presetIcon.setVisibility(View.INVISIBLE);
                }

                // check whether current playing track in this folder, not from the source menu
                boolean isPlayingHere = false;
                // A track row counts as playing in three ways, each needing a current track and
                // isPlaying. First, the path includes the speaker's title and the row name equals
                // the track name or artist. Second, the path has one level or the title is
                // "Search", and the row name equals or contains the track name. Third, the source
                // is favorites or internet radio, and the name or artist matches ignoring case.
                if ( (mJbaSpeaker != null) && (mJbaSpeaker.getCurrentTrack() != null) && (mJbaSpeaker.isPlaying()) ) {
                    JBATrack folderTrack = mJbaSpeaker.getCurrentTrack();
                    if (folderTrack.getFolderPath() != null) {
                        String[] paths = folderTrack.getFolderPath().split("/");
                        for (int i=0;i<paths.length;i++) {
                            if (TextUtils.equals(mJbaSpeaker.getTitle(), paths[i])) {
                                if (TextUtils.equals(mBrowsedList.get(position).getName(), folderTrack.getName()) ||
                                        TextUtils.equals(mBrowsedList.get(position).getName(), folderTrack.getArtistName())) {
                                    isPlayingHere = true;
                                }
                            }
                        }
                        if ( (paths.length==1) || (TextUtils.equals(mJbaSpeaker.getTitle(), "Search")) ) {
                            // Example: a track named "Song" marks a row named "Song (Live)", since
                            // containment is enough here.
                            if (TextUtils.equals(mBrowsedList.get(position).getName(), folderTrack.getName()) || ((folderTrack.getName() != null) && mBrowsedList.get(position).getName().contains(folderTrack.getName()))) {
                                isPlayingHere = true;
                            }
                        }
                    }
                    if ( (folderTrack.getSource()==JBASpeakerConstants.FAVORITES_ID) || (folderTrack.getSource()==JBASpeakerConstants.INTERNET_RADIO_ID) ) {
                        // && binds before ||, so each null check guards only its own comparison,
                        // and either the name or the artist may match.
                        if ( (folderTrack.getName() != null) && (folderTrack.getName().equalsIgnoreCase(mBrowsedList.get(position).getName())) ||
                                (folderTrack.getArtistName() != null) && (folderTrack.getArtistName().equalsIgnoreCase(mBrowsedList.get(position).getName())) ) {
                            isPlayingHere = true;
                        }
                    }
                }
                if (!isPlayingHere) {
                    viewHolder.playingIcon.setVisibility(View.INVISIBLE);
                    ((AnimationDrawable) viewHolder.playingIcon.getDrawable()).stop();
                } else {
                    viewHolder.playingIcon.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) viewHolder.playingIcon.getDrawable()).start();
                }

                // Tracks show the no-album image while their icon loads.
                Picasso.with(mContext).load(mBrowsedList.get(position).getIconUrl())
                        .placeholder(R.drawable.ic_no_album_40dp).fit()
                        .into(viewHolder.mediaSourceIcon);
                break;
        }

        return convertView;
    }

    /**
     * Only stores the flag; notifyDataSetChanged must follow for visible rows to be rebound in the
     * new mode.
     */
    public void showServerOperation(boolean isShow) {
        showServerOperation = isShow;
    }

    @Override
    public void onClick(View v) {
        String serverName;
        // Only the server toggle is handled; the position comes from the tag set when the row was
        // bound.
        switch (v.getId()) {
            case R.id.browseditem_server_icon:
                int position = (Integer) v.getTag();
                serverName = mBrowsedList.get(position).getName();

                // Toggles membership: a saved server is deleted and an unsaved one added, each
                // with its own analytics event. notifyDataSetChanged then rebinds the rows so
                // getView reads the database again and swaps the check and add icons.
                if (DLNAServerDB.isServerAdded(mContext, serverName)) {
                    TreVoloUtility.sendGAData(mJbaSpeaker, "MediaServer_Remove");
                    DLNAServerDB.deleteServerByName(mContext, serverName);
                } else {
                    TreVoloUtility.sendGAData(mJbaSpeaker, "MediaServer_Add");
                    DLNAServerDB.addServerByName(mContext, serverName);
                }
                notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the six views of a row, kept in the row's tag so each bind skips findViewById.
     */
    class ViewHolder {
        CircleImageView mediaSourceIcon;
        ImageView folderIcon;
        TextView mediaSourceName;
        ImageView serverIcon;
        ImageView playingIcon;
        ImageView presetIcon;
    }
}
