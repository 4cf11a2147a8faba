/*
 * Folder entry for browsing that keeps its name in the inherited name field and adds a selection
 * flag. Equality and hash both come from getId alone, so the flag and the name never affect list
 * lookups.
 */
package com.microchip.ja.android.models;

public class JBADeviceFolder extends JBABrowsedItem {
	public static final String TAG = JBADeviceFolder.class.getSimpleName();
	private boolean isSelected = false;

	public JBADeviceFolder(int type) {
		super(type);
	}
	

	
    public boolean isSelected() {
		return isSelected;
	}


	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}



	public String getFolderName() {
		return super.getName();
	}

	public void setFolderName(String floderName) {
		super.setName(floderName);
	}	
	
	public boolean equals(Object object){
		if(object instanceof JBADeviceFolder){
			if(this.getId()==((JBADeviceFolder) object).getId())
				return true;
			else
				return false;
		}
		return false;
	}
	
	public int hashCode(){
		return this.getId();
	}

}
