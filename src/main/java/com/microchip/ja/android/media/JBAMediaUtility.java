/*
 * Collects the file path of each MediaItem in list order; a null list gives an empty result.
 */
package com.microchip.ja.android.media;

import java.util.ArrayList;

public class JBAMediaUtility {

	public static synchronized ArrayList<String> getFilepathFromMediaList( ArrayList<MediaItem> mediaList) {
		ArrayList<String> fileList=new ArrayList<String>();
		if(mediaList!=null){
			for(MediaItem item :mediaList){
				fileList. add(item.getFilePath());
			}
			return fileList;
		}else{
			return fileList;
		}
		
	}

}
