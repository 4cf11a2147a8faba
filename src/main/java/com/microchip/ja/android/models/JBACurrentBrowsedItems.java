/*
 * Keeps the items shown while browsing in three lists: one of files, one of folders and one
 * combined browsedList in display order. The add and remove methods update a typed list and
 * browsedList together, so the lists stay in step. Each type's equals decides what counts as a
 * duplicate and which entry is removed. The getters hand out the live lists, and size counts
 * browsedList.
 */
package com.microchip.ja.android.models;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.JBApp;

import java.util.ArrayList;

public class JBACurrentBrowsedItems {
	public static final String TAG = JBACurrentBrowsedItems.class
			.getSimpleName();
	private ArrayList<JBADeviceFile> jbaDeviceFiles;
	private ArrayList<JBADeviceFolder> jbaDeviceFolders;
	/**
	 * The browsed list include both JBADeviceFolders and JBADeviceFiles
	 */
	private ArrayList<JBABrowsedItem> browsedList;
	public JBACurrentBrowsedItems(){
		jbaDeviceFiles=new ArrayList<JBADeviceFile>();
		jbaDeviceFolders=new ArrayList<JBADeviceFolder>();
		browsedList=new ArrayList<JBABrowsedItem>();
	}
	
	
	
	
	
	public ArrayList<JBABrowsedItem> getBrowsedList() {
		return browsedList;
	}


	public ArrayList<JBADeviceFile> getJbaDeviceFiles() {
		return jbaDeviceFiles;
	}



	public ArrayList<JBADeviceFolder> getJbaDeviceFolders() {
		return jbaDeviceFolders;
	}



	/**
	 * Adds the folder once; the local music storage folder is put first in the browsed list.
	 */
	public void addFolder(JBADeviceFolder folder){
		// JBADeviceFolder equality is by id, so a second folder with an id already held is ignored
		// even if its name differs.
		if(!jbaDeviceFolders.contains(folder)){
		jbaDeviceFolders.add(folder);
		// The folder name must be non-null here. Adding A, then the local storage folder, then B
		// gives browsedList [local, A, B].
		if(folder.getFolderName().equals(JBApp.getInstance().getString(R.string.local_music_storage)))	
		browsedList.add(0, folder);
		else
			browsedList.add(folder);
		}
	}

	public void addFile(JBADeviceFile file){
		if(!jbaDeviceFiles.contains(file)){
			jbaDeviceFiles.add(file);
		    browsedList.add(file);
		}
	}
	
	public void removeFolder(JBADeviceFolder folder){
		if(jbaDeviceFolders.contains(folder)){
			jbaDeviceFolders.remove(folder);
			browsedList.remove(folder);
		}
	}
	
	public void removeFile(JBADeviceFile file){
		if(jbaDeviceFiles.contains(file)){
			jbaDeviceFiles.remove(file);
			browsedList.remove(file);
		}
	}
	
	/**
	 * Only the file list is emptied, and browsedList still holds the files, which is why clear()
	 * also calls clearBrowsedList.
	 */
	public void clearFileList(){
		jbaDeviceFiles.clear();
	}
	
	public void clearFolderList(){
		jbaDeviceFolders.clear();
	}
	
	public void clear(){
		clearFolderList();
		clearFileList();	
		clearBrowsedList();
	}
	public void clearBrowsedList(){
		browsedList.clear();
	}
	public int size(){
		return browsedList.size();
	}
}
