/*
 * Tracks the latest texts, icons and values reported for one speaker, plus its id, type and a view
 * flag. newIcon, addText and addValue each build an element, drop any equal one, then append it,
 * so each list holds at most one entry per id. The getters return the live lists, so callers see
 * and can change the same data.
 */
package com.microchip.ja.android.models;

import java.util.ArrayList;

public class JBASpeakerStatus {	
	private String id;
	private int type;
	private ArrayList<JBAText> lastUpdateTexts=new ArrayList<JBAText>();
	private ArrayList<JBAIcon> lastUpdateIcons=new ArrayList<JBAIcon>();
	private ArrayList<JBAValue> lastUpdateValues=new ArrayList<JBAValue>();
	/**
	 * A Boolean, so it stays null until setView is called.
	 */
	private Boolean view;
	
	public JBASpeakerStatus(){
	
	}

	public ArrayList<JBAText> getTexts() {
		return lastUpdateTexts;
	}
		
	public ArrayList<JBAIcon> getIcons() {
		return lastUpdateIcons;
	}
    public ArrayList<JBAValue> getValues(){
	  return lastUpdateValues;	
    }
	public JBAIcon newIcon(String iconId, String iconText, String iconFlags,
			String resourceURL) {
		JBAIcon icon = new JBAIcon(iconId, iconText, iconFlags, resourceURL);
		// JBAIcon, JBAText and JBAValue are equal by id, so an entry with the same id is replaced.
		if(this.lastUpdateIcons.contains(icon))
		lastUpdateIcons.remove(icon);
		// Removing first and then appending moves an updated entry to the end: icons [a, b] become
		// [b, a] after newIcon is called with id a.
		this.lastUpdateIcons.add(icon);
		return icon;
	}

	public JBAText addText(String textId, String textFlags,
			int texCpos, String componentFlags, String iconURL) {
		JBAText text = new JBAText(textId, textFlags, texCpos, componentFlags,
				iconURL);
		if(this.lastUpdateTexts.contains(text))
		this.lastUpdateTexts.remove(text);
		this.lastUpdateTexts.add(text);
		return text;
	}
	public JBAValue addValue(String valueId,int minValue,int maxValue){
		JBAValue newValue=new JBAValue(valueId,minValue,maxValue);
		if(this.lastUpdateValues.contains(newValue))
		this.lastUpdateValues.remove(newValue);
		this.lastUpdateValues.add(newValue);
		return newValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	} 
	
	public void setType(int type) {
		this.type = type;
	}

	public Boolean getView() {
		return view;
	}

	public void setView(Boolean view) {
		this.view = view;
	}

	
}
