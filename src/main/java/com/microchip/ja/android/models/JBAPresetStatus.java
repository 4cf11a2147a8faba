/*
 * Plain holder for one preset message: message id, channel, result, title, source, type and path,
 * plus code constants for preset operations. Setters store values as given with no checks. Ints
 * stay 0 and strings stay null until they are set.
 */
package com.microchip.ja.android.models;

public class JBAPresetStatus {
	
	public static final int PRESET_BROWSE_SET = 0;
	public static final int PRESET_PLAY_SET = 1;
	public static final int PRESET_PLAY = 2;
	public static final int PRESET_CLEAR = 3;
	public static final int PRESET_GET = 4;

	/**
	 * This count sits beside the operation codes 0 to 4 but is not one of them, and nothing in
	 * this class reads it.
	 */
	public static final int TOTAL_PRESET = 6;
	
	private int mMsgId;
	private int mChannelId;
	/**
	 * Set separately from mTitle and never derived from it, so it can differ from the title's
	 * actual length.
	 */
	private int mTitleLength;
	private int mResult;
	private String mTitle;
	private int mSourceId;
	private int mTypeId;
	private String mPath;
	
	public int getMsgId() {
		return mMsgId;
	}
	public String getTitle() {
		return mTitle;
	}
	public int getChannelId() {
		return mChannelId;
	}
	public int getResult() {
		return mResult;
	}
	public int getTitleLength() {
		return mTitleLength;
	}

	public void setMsgId(int id) {
		this.mMsgId = id;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public void setChannelId(int id) {
		this.mChannelId = id;
	}
	public void setResult(int result) {
		this.mResult = result;
	}
	public void setTitleLength(int length) {
		this.mTitleLength = length;
	}
	public int getSourceId() {
		return mSourceId;
	}
	public void setSourceId(int mSourceId) {
		this.mSourceId = mSourceId;
	}
	public int getTypeId() {
		return mTypeId;
	}
	public void setTypeId(int mTypeId) {
		this.mTypeId = mTypeId;
	}
	public String getPath() {
		return mPath;
	}
	public void setPath(String mPath) {
		this.mPath = mPath;
	}
	
	
}
