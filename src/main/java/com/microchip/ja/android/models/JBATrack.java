package com.microchip.ja.android.models;

/**
 * The track a speaker plays. Times are in seconds; a total duration of -1 marks a stream with no
 * known length. The source is the speaker's source code (1 USB, 3/6 radio, 4 media server, 1000
 * Spotify, -3 DMR, -2 unknown, -1 empty player).
 */
public class JBATrack {

	private String name;
	private String artistName;
	private String albumName;
	private String mimeType;
	/**
	 * Kept as the text received; nothing here parses it.
	 */
	private String bitrate;
	private int totalDuration;
	/**
	 * Never checked against totalDuration, which may be -1 while this keeps counting.
	 */
	private int currentTime;
	/**
	 * A new track has source 0, which is none of the codes above, until setSource runs.
	 */
	private int source;
	private String albumArt;
	/**
	 * Set apart from albumArt, so this flag can be true while albumArt is null, or the reverse.
	 */
	private boolean albumArtPresent;
	private String folderPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(int totalDuration) {
		this.totalDuration = totalDuration;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getAlbumArt() {
		return albumArt;
	}

	public void setAlbumArt(String albumArt) {
		this.albumArt = albumArt;
	}

	public boolean isAlbumArtPresent() {
		return albumArtPresent;
	}

	public void setAlbumArtPresent(boolean albumArtPresent) {
		this.albumArtPresent = albumArtPresent;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
