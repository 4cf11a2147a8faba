/*
 * Holds a zone's name, a speaker count and a speaker list. The count is set separately and never
 * computed from the list. The list is null until set, and setSpeakerList keeps the list it is
 * passed rather than a copy.
 */
package com.microchip.ja.android.models;

import java.util.ArrayList;

public class JBAZoneInfo {
	private int speakerCount;
    private String zoneName;
    private ArrayList<JBASpeaker> speakerList;
	
    
	
	
	public int getSpeakerCount() {
		return speakerCount;
	}
	public void setSpeakerCount(int speakerCount) {
		this.speakerCount = speakerCount;
	}
	public String getZoneName() {
		return zoneName;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
	
	public ArrayList<JBASpeaker> getSpeakerList() {
		return speakerList;
	}
	public void setSpeakerList(ArrayList<JBASpeaker> speakerList) {
		this.speakerList = speakerList;
	}

	
}
