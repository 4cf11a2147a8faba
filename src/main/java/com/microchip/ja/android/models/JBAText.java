/*
 * Serializable holder for one text element: id, flags, a position, component flags, icon URL, a
 * value and an index. The constructor sets the first five, while value stays null and index stays
 * -1 until their setters run. equals and hashCode use only the id and accept a null id, so a
 * status list keeps one text per id.
 */
package com.microchip.ja.android.models;

import java.io.Serializable;

public class JBAText implements Serializable {
	private static final long serialVersionUID = 4987990922663316823L;
	private String id = null;
	private String flags = null;
	/**
	 * Defaults to -1, but the constructor always overwrites it with the position it is given.
	 */
	private int cPos = -1;
	private String value = null;
	private String cFlags = null;
	private String iconUrl = null;
	private int index = -1;
	
	/**
	 * Private, with no setter in this class, so isShowsRealInfo returns true.
	 */
	private boolean showsRealInfo = true;

	public JBAText(String textId, String textFlags, int textCpos,
			String componentFlags, String iconURL) {
		super();
		this.id = textId;
		this.flags = textFlags;
		this.cPos = textCpos;
		this.cFlags = componentFlags;
		this.iconUrl = iconURL;
	}

	public String getId() {
		return this.id;
	}

	public String getFlags() {
		return this.flags;
	}

	public int getcPos() {
		return this.cPos;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getcFlags() {
		return this.cFlags;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}
	public int getIndex() {
		return index;
	}



	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isShowsRealInfo() {
		return showsRealInfo;
	}




	public String toString() {
		return "Text-textid:"+this.id+",falgs:"+this.flags+",texCpos:"+this.cPos+",ComponentFlags:"
					+this.cFlags+"iconUrl:"+this.iconUrl+"value:"+this.value;
	}

	/**
	 * Two texts are equal when their ids match, so a status keeps only the latest of each id.
	 */
	public boolean equals(Object object) {
		if (object instanceof JBAText)
			return this.id == null ? ((JBAText) object).id == null : this.id.equals(((JBAText) object).id);
		return false;
	}

	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}
}
