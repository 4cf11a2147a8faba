/*
 * Serializable holder for one status icon's id, text, flags, resource URL and value. The
 * constructor sets all of these except the value, which stays null until setValue runs. equals and
 * hashCode use only the id and accept a null id, so lists of icons find and replace entries by id.
 */
package com.microchip.ja.android.models;

import java.io.Serializable;

public class JBAIcon implements Serializable

{
	private static final long serialVersionUID = -2771292687165679998L;
	private String id = null;
	private String text = null;
	private String value = null;
	private String flags = null;
	private String resURL = null;

	public JBAIcon(String iconId, String iconText, String iconFlags,
			String resourceURL) {
		super();
		this.id = iconId;
		this.text = iconText;
		this.resURL = resourceURL;
		this.flags = iconFlags;
	}

	public String getId() {
		return this.id;
	}

	public String getText() {
		return this.text;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String iconValue) {
		this.value = iconValue;
	}

	public String getFlags() {
		return this.flags;
	}

	public String getResURL() {
		return this.resURL;
	}

	public String toString() {
		return "Icon-iconId:"+this.id+",text:"+this.text+
				",resourceUrl:"+this.resURL+",iconflags:"+this.flags;
	}

	/**
	 * Two icons are equal when their ids match, so a status keeps only the latest of each id.
	 */
	public boolean equals(Object object) {
		if (object instanceof JBAIcon)
			return this.id == null ? ((JBAIcon) object).id == null : this.id.equals(((JBAIcon) object).id);
		return false;
	}

	/**
	 * A null id hashes to 0, which matches equals treating two null ids as equal.
	 */
	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}
}
