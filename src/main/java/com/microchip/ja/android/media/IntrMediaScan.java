/*
 * Callbacks that receive the MediaItem lists from a full scan and from genre, artist and album
 * scans.
 */
package com.microchip.ja.android.media;

import java.util.ArrayList;

public interface IntrMediaScan {
    void onScanComplete(ArrayList<MediaItem> mediaList);

    void onGenresScanComplete(ArrayList<MediaItem> mediaList);

    void onArtistScanComplete(ArrayList<MediaItem> mediaList);

    void onAlbumsScanComplete(ArrayList<MediaItem> mediaList);

}
