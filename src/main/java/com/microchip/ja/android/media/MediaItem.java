package com.microchip.ja.android.media;

import android.text.TextUtils;

/**
 * A song or a category row of the local media library. Type 4 marks a playable song, 8 a
 * category folder.
 */
public class MediaItem {

	private String id;
	private String name;
	private int type;
	private String title;
	private String artist;
	private String album;
	private String filePath;
	private String mimeType;
	private long size;
	private long duration;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Songs are the same when they come from the same file.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof MediaItem && TextUtils.equals(filePath, ((MediaItem) o).filePath);
	}

	@Override
	public int hashCode() {
		return filePath == null ? 0 : filePath.hashCode();
	}
}
