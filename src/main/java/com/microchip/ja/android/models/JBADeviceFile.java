package com.microchip.ja.android.models;

public class JBADeviceFile extends JBABrowsedItem {

	public JBADeviceFile(int type) {
		super(type);
	}

	/**
	 * Two files are equal when their ids match; a folder is never equal to a file.
	 */
	public boolean equals(Object object) {
		// Name and type are not compared, so all rows with id -1 equal each other.
		return object instanceof JBADeviceFile && getId() == ((JBADeviceFile) object).getId();
	}

	public int hashCode() {
		return getId();
	}
}
