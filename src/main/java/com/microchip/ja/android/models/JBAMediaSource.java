package com.microchip.ja.android.models;

/**
 * A source listed on the speaker's home screen; id 1 is USB.
 */
public class JBAMediaSource {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sources are the same when their ids match.
	 */
	public boolean equals(Object object) {
		// The name is ignored, so a renamed source still equals its old entry; hashCode is the id
		// itself.
		return object instanceof JBAMediaSource && id == ((JBAMediaSource) object).id;
	}

	public int hashCode() {
		return id;
	}
}
