/*
 * Receives full-scan results through IntrMediaScan and collects the file paths of scanned items
 * into a list without repeats, held in a lazily created singleton. Only onScanComplete stores
 * anything; the genre, artist and album callbacks ignore their lists.
 */
package com.microchip.ja.android.media;

import android.content.Context;

import java.util.ArrayList;

public class JBAMediaController implements IntrMediaScan {
    private Context mContext;
    private static JBAMediaController INTSANCE = null;
    private ArrayList<String> mSongList = null;

    private JBAMediaController(Context context) {
        mContext = context;
        mSongList = new ArrayList<String>();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and do not use
     * their argument.
     */
    public static JBAMediaController getInstance(Context context) {
        if (INTSANCE == null) {
            INTSANCE = new JBAMediaController(context);
        }
        return INTSANCE;
    }

    @Override
    public void onScanComplete(ArrayList<MediaItem> mediaList) {
        for (MediaItem mediaItem : mediaList) {
            // Paths seen in earlier scans are skipped, so the list grows across scans until
            // cleareSongList is called.
            if (!mSongList.contains(mediaItem.getFilePath())) {
                mSongList.add(mediaItem.getFilePath());
            }
        }
    }

    @Override
    public void onGenresScanComplete(ArrayList<MediaItem> mediaList) {

    }

    @Override
    public void onArtistScanComplete(ArrayList<MediaItem> mediaList) {

    }

    @Override
    public void onAlbumsScanComplete(ArrayList<MediaItem> mediaList) {

    }

    public void cleareSongList() {
        mSongList.clear();
    }

    public ArrayList<String> getSongList() {
        // Returns the stored list itself, so callers see later scans and clears.
        return mSongList;
    }
}
