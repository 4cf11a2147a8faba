/*
 * Builds an in-memory music library from the device's external MediaStore audio table and serves
 * it as a browsable tree. startMediaScan runs scanMusic on a new thread. Each cursor row becomes a
 * MediaItem through getMusicDetails, and handleMediaItem files it into the shared JBAMediaBucket
 * by genre, album and artist and in the full song list. The listener then receives every item that
 * was scanned. getChildrenInfo answers path requests: the root yields four category entries, and
 * paths such as "/Genres/Rock" are resolved against the bucket. Context and bucket are static and
 * are set by the first getInstance call, which must come before any scan or lookup.
 */
package com.microchip.ja.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class JBAMediaManager {
	private static String TAG =JBAMediaManager.class.getName();
	private static Context mContext		= null;
	private static JBAMediaManager INSTANCE = null;
	/**
	 * getMusicDetails looks up each of these columns by name, so every one must stay in this
	 * projection.
	 */
	private static String[] audioColumns = {
		Media._ID,
		Media.TITLE,
		Media.DATA,
		Media.ARTIST,
		Media.MIME_TYPE,
		Media.SIZE,
		Media.DURATION,
		Media.ALBUM
       };
	
	/**
	 * Genre NAME is read for each genre row in handleMediaItem.
	 */
	private static String[] genresProjection = {MediaStore.Audio.Genres.NAME,
		MediaStore.Audio.Genres._ID};
	private static String[] playListProjection = {MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME};
	
	private MediaScanThread mMediaScanThread;
	/**
	 * Static so that the static browse helpers can use it; those helpers dereference it without a
	 * check, so it must be set by the constructor first.
	 */
	private static JBAMediaBucket mMediaBucket;
	private JBAMediaController	mMediaController;
	/**
	 * Lazy singleton: the context passed on the first call is kept, and later calls ignore their
	 * argument.
	 */
	public static JBAMediaManager getInstance(
			Context context) {

		if (INSTANCE == null) {
			INSTANCE = new JBAMediaManager(context);
		}
		return INSTANCE;
	}

	private JBAMediaManager(Context context) {
		mContext = context;
		mMediaController = JBAMediaController.getInstance(mContext);
		mMediaBucket = JBAMediaBucket.getInstance();
	}
	/**
	 * Hands the media controller to the scan as its IntrMediaScan listener and returns true at
	 * once, so the bucket fills in after this method returns.
	 */
	public boolean startMediaScan(){
		
		 mMediaScanThread = new MediaScanThread(
				 mMediaController);
		 Thread thread=new Thread(mMediaScanThread);
		 thread.start();
		return true;
	}

	public interface IntrCancelScanMedia {
		boolean ifCancel();
	}
	
	
	/**
	 * Queries every external audio row. A row that throws is logged and skipped rather than ending
	 * the scan. The listener is called only when the cursor has at least one row, so an empty or
	 * null cursor produces no callback.
	 */
	public void scanMusic(IntrMediaScan intrMediaScan,IntrCancelScanMedia cancelObserver) {
		if(mContext!=null){
			Cursor cur = mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns,
					null,
					null, null);
			
			ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>(); 
			if (cur != null && cur.moveToFirst()) {
				do {
					MediaItem mediaItem = null;
					try {
						mediaItem = getMusicDetails(cur);
						// The path is recorded before handleMediaItem runs, so a row that fails
						// inside handleMediaItem still has its path added but is left out of
						// mediaItems.
						mMediaBucket.addSong(mediaItem.getFilePath());
						handleMediaItem(mediaItem);
						mediaItems.add(mediaItem);
					} catch (Exception e) {
						Log.d("error",e.toString());
					}

				} while (cur.moveToNext());
				if(intrMediaScan!=null){
					intrMediaScan.onScanComplete(mediaItems);
				}
				Log.d("arjun","Scan music items added");
				
			}
			if(cur!=null){
				cur.close();
			}
		}
	}

	/**
	 * Copies one cursor row into a MediaItem, using the title as the display name as well. The int
	 * _ID becomes a string, for example 42 becomes "42", which handleMediaItem parses back into an
	 * int.
	 */
	private MediaItem getMusicDetails(Cursor cur) throws Exception {
		
			String id = ""+ cur.getInt(cur.getColumnIndex(Media._ID));
	        String title =cur.getString(cur.getColumnIndexOrThrow(Media.TITLE));
	        String creator = cur.getString(cur.getColumnIndexOrThrow(Media.ARTIST));
	        String filePath =cur.getString(cur.getColumnIndexOrThrow(Media.DATA));
	        String mimeType=cur.getString(cur.getColumnIndexOrThrow(Media.MIME_TYPE));
	        long size=cur.getLong(cur.getColumnIndexOrThrow(Media.SIZE));
	        long duration=cur.getLong(cur.getColumnIndexOrThrow(Media.DURATION));
	        String album=cur.getString(cur.getColumnIndexOrThrow(Media.ALBUM));
	        
			MediaItem mediaItem = new MediaItem();
			mediaItem.setId(id);
			mediaItem.setTitle(title);
			mediaItem.setArtist(creator);
			mediaItem.setFilePath(filePath);
			mediaItem.setMimeType(mimeType);
			mediaItem.setSize(size);
			mediaItem.setDuration(duration);
			mediaItem.setAlbum(album);
			mediaItem.setName(title);
			// Songs get type 4, unlike the type 8 category entries built by getRootChildren.
			mediaItem.setType(4);
		
		return mediaItem;

	}


	@SuppressLint("NewApi")
	private void handleMediaItem(MediaItem mediaItem){
		// A non-numeric id makes parseInt throw, and scanMusic catches that for this row.
		Uri uri =MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(mediaItem.getId())); 
		Cursor genresCursor = mContext.getContentResolver().query(uri, genresProjection, null, null, null);
		if(genresCursor!=null && genresCursor.moveToFirst()){
			int genre_column_index=genresCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
			do{
				String genresName=genresCursor.getString(genre_column_index);
				mMediaBucket.addMediaItemToGenresBucket(genresName,mediaItem);
			}while(genresCursor.moveToNext());
		}
		if(genresCursor!=null){
			genresCursor.close();
		}
		if(!TextUtils.isEmpty(mediaItem.getAlbum()))
			mMediaBucket.addMedieaitemToAlbumBucket(mediaItem.getAlbum(),mediaItem );
		if(!TextUtils.isEmpty(mediaItem.getArtist()))
		    mMediaBucket.addMediaItemToArtistBucket(mediaItem.getArtist(),mediaItem);
		mMediaBucket.addMediaItem(mediaItem);
	}
	
	/**
	 * Walks every playlist and each of its member rows, adding each member parsed by
	 * getMusicDetails to the bucket under the playlist name. Members that fail to parse are
	 * dropped without logging.
	 */
	private void scanForPlayListDetails(IntrMediaScan intrMediaScan,MediaScanThread mediaScanThread){
		
		
		Uri uri=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		Cursor cursor_playList= mContext.getContentResolver().query(uri, genresProjection, null, null, null);
		if(cursor_playList==null){
			Log.d("playlist","No Playlist");
		}else if(cursor_playList.moveToFirst()){
			
			do{
			
				int playlist_id=cursor_playList.getInt(cursor_playList.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
				String playListName=cursor_playList.getString(cursor_playList.getColumnIndex(MediaStore.Audio.Playlists.NAME));
				Uri uri_playlist_member= MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
				Cursor cursor_member=mContext.getContentResolver().query(uri_playlist_member, audioColumns, null, null, null);
				if(cursor_member.moveToNext()){
					
					do{
						MediaItem mediaItem=null;
						try {
							mediaItem = getMusicDetails(cursor_member);
							handleplaylistMediaItem(playListName,mediaItem);
						} catch (Exception e) {
						}
					} while(cursor_member.moveToNext());
				}
				if(cursor_member!=null){
					cursor_member.close();
				}
				
			} while(cursor_playList.moveToNext());
			
		}
		
		if(cursor_playList!=null){
			cursor_playList.close();
		}
		
	}
	
	/**
	 * Playlists with a null or empty name are skipped.
	 */
	private void handleplaylistMediaItem(String playListName,MediaItem mediaItem){
		
		if(!TextUtils.isEmpty(playListName))
			mMediaBucket.addMediaItemToPlayList(playListName, mediaItem);
	}
	

	
	public synchronized ArrayList<MediaItem> getChildrenInfo(String path, boolean isRoot,int startIndex,int reqCount) {
		ArrayList<MediaItem> childList;
		if (isRoot) {
			childList =  getRootChildren();
		} else {
			// Assumes a leading slash, so "/Artist/Foo" becomes "Artist/Foo"; an empty path throws
			// StringIndexOutOfBoundsException.
			String dirName = path.substring(1);
			Log.d(TAG, "arjun dirName ="+dirName);
			childList= getDirectoryChildren(dirName);
		}
		return childList;
	}
	/**
	 * Exact names select a category listing, and a "Category/" prefix selects the songs under one
	 * name. Any other path returns null. The exact checks come first, so "Genres" lists genre
	 * names while "Genres/Jazz" lists songs.
	 */
	private static ArrayList<MediaItem> getDirectoryChildren(String dirName) {
		ArrayList<MediaItem> childrens = null;
		if (dirName.equals("Songs")) {
			childrens=getSongs();
		} else if (dirName.equals("Genres")) {
			childrens=getGenresNames();
		} else if (dirName.equals("Artist")) {
			childrens=getArtistNames();
		} else if (dirName.equals("Albums")) {
			childrens=getAlbumNames();
		}else if (dirName.startsWith("Genres/")) {
			childrens=getGenresSongs(dirName);
		}else if (dirName.startsWith("Artist/")) {
			childrens=getArtistsSongs(dirName);
		}else if (dirName.startsWith("Albums/")) {
			childrens=getAlbumSongs(dirName);
		}
		if(childrens!=null)
			Log.d("list","ChildName:"+ dirName+",Size:"+childrens.size());
		
		return childrens;
	}
	
	private static ArrayList<MediaItem> getAlbumSongs(String path) {
		ArrayList<MediaItem> mediaItems=null;
		// The name is everything after the first slash, so "Albums/A/B" gives "A/B", and "Albums/"
		// gives an empty name and returns null.
		String albumName=path.substring(path.indexOf("/")+1,path.length());
		if(!TextUtils.isEmpty(albumName)){
			mediaItems= mMediaBucket.getAlbumSongs(albumName);
		}
		return mediaItems;
	}
	
	private static ArrayList<MediaItem> getArtistsSongs(String path) {
		Log.d(TAG,"ReqArtistPath:"+path);
		String artistName=path.substring(path.indexOf("/")+1,path.length());
		ArrayList<MediaItem> mediaItems=null;
		if(!TextUtils.isEmpty(artistName)){
			mediaItems= mMediaBucket.getArtistSongs(artistName);
		}
		return mediaItems;
	}
	
	private static ArrayList<MediaItem> getGenresSongs(String path) {
		String genresname=path.substring(path.indexOf("/")+1,path.length());
		ArrayList<MediaItem> mediaItems=null;
		if(!TextUtils.isEmpty(genresname)){
			mediaItems= mMediaBucket.getGenresList(genresname);
		}
		return mediaItems;
	}
	
	private static ArrayList<MediaItem> getAlbumNames(){
		ArrayList<MediaItem> albumItems= mMediaBucket.getAllAlbumNames();
		
		return albumItems;
	}
	
	
	private static ArrayList<MediaItem> getArtistNames(){
		ArrayList<MediaItem> artistItems = mMediaBucket.getAllArtistNames();
		
		return artistItems;
	}
	
	private static ArrayList<MediaItem> getGenresNames(){
		ArrayList<MediaItem> genresItems = mMediaBucket.getAllGenresNames();
		
		return genresItems;
	}
	
	private static ArrayList<MediaItem> getSongs(){
		ArrayList<MediaItem> mediaItemsList = mMediaBucket.getMediaItemList();
		
		return mediaItemsList;
	}

	/**
	 * Builds fresh top-level entries on each call, in the order Songs, Genres, Artist, Albums.
	 * Their names are exactly the strings getDirectoryChildren matches, so renaming one here
	 * breaks navigation into that category.
	 */
	private static ArrayList<MediaItem> getRootChildren() {
		
		ArrayList<MediaItem> children = new ArrayList<MediaItem>();
		MediaItem categoryItem = new MediaItem();
		categoryItem.setName("Songs");
		categoryItem.setType(8);
		children.add(categoryItem);
		
		 categoryItem = new MediaItem();
		categoryItem.setName("Genres");
		categoryItem.setType(8);
		children.add(categoryItem);
		
		 categoryItem = new MediaItem();
		categoryItem.setName("Artist");
		categoryItem.setType(8);
		children.add(categoryItem);
		
		 categoryItem = new MediaItem();
		categoryItem.setName("Albums");
		categoryItem.setType(8);
		children.add(categoryItem);

		return children;
			
	}
	
	
	

	/**
	 * Returns album, artist and title at indexes 0, 1 and 2, with null fields replaced by empty
	 * strings.
	 */
	private static String[] GetPropertiesOfSong(String songPath) {
		// Get the media item for the filePath
		MediaItem mediaitem=mMediaBucket.getMediaItem(songPath);
		String[] mediaProperties = new String[3];

		String albumName = mediaitem.getAlbum() == null ? "" : mediaitem.getAlbum();
		String artist = mediaitem.getArtist() == null ? "" : mediaitem.getArtist();
		String title = mediaitem.getTitle() == null ? "" : mediaitem.getTitle();

		// Add the media properties to the array
		mediaProperties[0] = albumName;
		mediaProperties[1] = artist;
		mediaProperties[2] = title;
		return mediaProperties;

	}
	private static boolean deleteAlbumFile(String filePath) {
		File file=new File(filePath);
		boolean status= file.delete();
		return status;
		
	}

	
	
	/**
	 * Reads the embedded picture of mediaFile and writes it to AlbumArt/CovertArt.jpeg under the
	 * cache directory, returning that path. It returns an empty string when the file has no
	 * picture or no context has been set. Every call writes the same file name, so a later call
	 * replaces the earlier image.
	 */
	public static String createAlbumArt(String mediaFile) throws Exception {
	    String retVal = "";

	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    byte[] artBytes;
	    try {
	        retriever.setDataSource(mediaFile);
	        Log.d("Arjun", "createAlbumArt song path=" + mediaFile);
	        artBytes = retriever.getEmbeddedPicture();
	    } finally {
	        retriever.release();
	    }
	    Log.d("Arjun", "createAlbumArt path=" + artBytes);
	    if (artBytes != null && mContext!=null) {
	        String internalStoragePath = mContext.getCacheDir().getAbsolutePath();
	        String albumArtDir = internalStoragePath + "/" + "AlbumArt";
	        File albumArtDirFile = new File(albumArtDir);
	        if (!albumArtDirFile.exists()) {
	            albumArtDirFile.mkdirs();
	        }

	        String filePath = albumArtDir + "/" + "CovertArt.jpeg";
	        
	        File file = new File(filePath);

	        // An existing file is left in place here and then truncated when the stream opens.
	        file.createNewFile();

	        FileOutputStream outputStream = new FileOutputStream(file);
	        try {
	            outputStream.write(artBytes);
	            outputStream.flush();
	        } finally {
	            outputStream.close();
	        }

	        retVal = filePath;
	    }
	    
	    Log.d("Arjun", "createAlbumArt album ard filePath=" + retVal);

	    return retVal;

	}
	/**
	 * startMediaScan wraps this in a new Thread. run performs the whole scan synchronously and
	 * passes this object as the cancel observer.
	 */
	public class MediaScanThread extends Thread implements IntrCancelScanMedia{

		boolean exitFlag = false;
		IntrMediaScan intrMediaScan;
		public MediaScanThread( IntrMediaScan listener) {
			this.intrMediaScan = listener;
		}
		public void exit() {
			this.exitFlag = true;
		}
		@Override
		public void run() {
			scanMusic(intrMediaScan, this);
			
		}
		@Override
		public boolean ifCancel() {
			return false;
		}
		
	}
	
}
