/*
 * Keeps one shared, in-memory catalogue of scanned media. Items are grouped by genre, album,
 * artist and playlist name in map buckets that all follow the same add rule. Items are also kept
 * in a flat list and in a map keyed by file path, and there is a separate list of song paths
 * without repeats. The getAll*Names methods turn bucket keys into MediaItems for listing, and the
 * getters return the stored lists themselves, so callers that change them change the catalogue.
 */
package com.microchip.ja.android.media;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class JBAMediaBucket {
    /**
     * Each bucket maps a name to its items; because of the add methods, a name can map to an empty
     * list.
     */
    private ConcurrentHashMap<String, ArrayList<MediaItem>> mGenresMap = null;
    private ConcurrentHashMap<String, ArrayList<MediaItem>> mAlbumMap = null;
    private ConcurrentHashMap<String, ArrayList<MediaItem>> mArtistMap = null;
    private ConcurrentHashMap<String, ArrayList<MediaItem>> mPlayListMap = null;
    /**
     * Keeps every added item in order, with repeats; songMap keeps only the latest item for each
     * path.
     */
    private ArrayList<MediaItem> mediaList = null;
    /**
     * Holds file paths only, with no repeats; it is separate from mediaList and songMap.
     */
    private ArrayList<String> mSongList = null;
    private ConcurrentHashMap<String, MediaItem> songMap = null;

    private static JBAMediaBucket INSTANCE = null;

    public static JBAMediaBucket getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JBAMediaBucket();
        }
        return INSTANCE;
    }

    private JBAMediaBucket() {
        mGenresMap = new ConcurrentHashMap<String, ArrayList<MediaItem>>();
        mAlbumMap = new ConcurrentHashMap<String, ArrayList<MediaItem>>();
        mArtistMap = new ConcurrentHashMap<String, ArrayList<MediaItem>>();
        mPlayListMap = new ConcurrentHashMap<String, ArrayList<MediaItem>>();
        mediaList = new ArrayList<MediaItem>();
        mSongList = new ArrayList<String>();
        songMap = new ConcurrentHashMap<String, MediaItem>();
    }

    public ConcurrentHashMap<String, ArrayList<MediaItem>> getGenresMap() {
        return mGenresMap;
    }

    public ArrayList<MediaItem> getGenresList(String genresname) {
        // Returns the stored list itself, or null for an unknown genre.
        return mGenresMap.get(genresname);
    }

    public boolean removeGenres(String genresName) {
        boolean status = true;

        mGenresMap.remove(genresName);

        // True in every case, whether or not the genre was present.
        return status;
    }

    public void addSong(String path) {
        // A linear scan keeps paths unique, so deleteSong needs to remove only one entry.
        if (!mSongList.contains(path)) {
            mSongList.add(path);
        }

    }

    public void addMediaItem(MediaItem mediaItem) {
        mediaList.add(mediaItem);
        // A second item with the same path replaces the first here but stays in mediaList.
        songMap.put(mediaItem.getFilePath(), mediaItem);
    }

    public ArrayList<MediaItem> getMediaItemList() {
        return mediaList;
    }

    public boolean addMediaItemToGenresBucket(String genres, MediaItem mediaItem) {
        if (mGenresMap.containsKey(genres)) {
            ArrayList<MediaItem> mediaList = mGenresMap.get(genres);
            // contains uses equals, so an item already in the bucket is not added again.
            if (!mediaList.contains(mediaItem)) {
                mediaList.add(mediaItem);
            }
        } else {
            ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
            // A null item still creates the key with an empty list, so the genre appears in
            // getAllGenresNames.
            if (mediaItem != null) {
                mediaList.add(mediaItem);
            }

            mGenresMap.put(genres, mediaList);
        }

        return true;
    }

    /**
     * Follows the same add rule as the genre bucket: append when absent, and create a possibly
     * empty list for a new name.
     */
    public boolean addMedieaitemToAlbumBucket(String albumName, MediaItem mediaItem) {
        if (mAlbumMap.containsKey(albumName)) {
            ArrayList<MediaItem> mediaItemList = mAlbumMap.get(albumName);
            if (!mediaItemList.contains(mediaItem)) {
                mediaItemList.add(mediaItem);
            }
        } else {
            ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
            if (mediaItem != null) {
                mediaList.add(mediaItem);
            }
            mAlbumMap.put(albumName, mediaList);
        }

        return true;
    }

    public boolean addMediaItemToArtistBucket(String artistName, MediaItem mediaItem) {
        if (mArtistMap.containsKey(artistName)) {
            ArrayList<MediaItem> mediaItemList = mArtistMap.get(artistName);
            if (!mediaItemList.contains(mediaItem)) {
                mediaItemList.add(mediaItem);
            }
        } else {
            ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
            if (mediaItem != null) {
                mediaList.add(mediaItem);
            }
            mArtistMap.put(artistName, mediaList);
        }

        return true;
    }

    public ArrayList<MediaItem> getAllArtistNames() {
        ArrayList<MediaItem> artistNames = new ArrayList<MediaItem>();
        // One entry per key, in the map's iteration order, which can differ from insertion order.
        for (String artist : mArtistMap.keySet()) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.setName(artist);
            mediaItem.setType(8);
            artistNames.add(mediaItem);
        }
        return artistNames;
    }


    public ArrayList<MediaItem> getAllAlbumNames() {
        ArrayList<MediaItem> albumNames = new ArrayList<MediaItem>();
        for (String album : mAlbumMap.keySet()) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.setName(album);
            mediaItem.setType(8);
            albumNames.add(mediaItem);
        }
        return albumNames;
    }

    public ArrayList<MediaItem> getAllGenresNames() {
        ArrayList<MediaItem> genresNames = new ArrayList<MediaItem>();
        for (String genres : mGenresMap.keySet()) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.setName(genres);
            mediaItem.setType(8);
            genresNames.add(mediaItem);
        }
        return genresNames;
    }

    public ArrayList<MediaItem> getAlbumSongs(String albumName) {
        // Returns null for an album that has never been added.
        return mAlbumMap.get(albumName);
    }

    public ArrayList<MediaItem> getArtistSongs(String artistName) {
        return mArtistMap.get(artistName);
    }

    public void deleteSong(String path) {
        if (mSongList.contains(path)) {
            mSongList.remove(path);
        }
    }

    /**
     * The same add rule as the other buckets, keyed by playlist name; a null item creates an empty
     * playlist.
     */
    public boolean addMediaItemToPlayList(String playListName, MediaItem mediaItem) {
        Log.d("playlist", "PlayListName:" + playListName);
        if (mPlayListMap.containsKey(playListName)) {
            ArrayList<MediaItem> mediaItemList = mPlayListMap.get(playListName);
            if (!mediaItemList.contains(mediaItem)) {
                mediaItemList.add(mediaItem);
            }
        } else {
            ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
            if (mediaItem != null) {
                mediaList.add(mediaItem);
            }
            mPlayListMap.put(playListName, mediaList);
        }

        return true;
    }

    public MediaItem getMediaItem(String path) {
        // Looks up by file path as recorded by addMediaItem; null if none.
        return songMap.get(path);
    }
}
