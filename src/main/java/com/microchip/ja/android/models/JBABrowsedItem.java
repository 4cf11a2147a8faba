package com.microchip.ja.android.models;

/**
 * A row of a speaker's browse list, a folder or a file. The id is the row's line number, -1 for
 * a row that cannot be opened; the type is the speaker's item code (4 track, 5 playlist, 8
 * folder...).
 */
public abstract class JBABrowsedItem {

	private String name;
	/**
	 * Starts at 0, not -1, so a row whose id was never set looks openable.
	 */
	private int id;
	private int type;
	private String iconUrl;

	/**
	 * The type is fixed here; name and iconUrl stay null until set.
	 */
	public JBABrowsedItem(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
