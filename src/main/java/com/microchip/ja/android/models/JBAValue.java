/*
 * Serializable holder for one ranged value with an id, a minimum, a maximum and a current value,
 * equal and hashed by id alone.
 */
package com.microchip.ja.android.models;

import java.io.Serializable;

public class JBAValue implements Serializable {
	private static final long serialVersionUID = -5136251578486148852L;
	private String id = null;
	/**
	 * min and max are set once by the constructor and have no setters.
	 */
	private int min = -1;
	private int max = -1;
	/**
	 * Stays -1 until setValue runs. setValue does not clamp to min and max, so with min 0 and max
	 * 100, setValue(150) stores 150.
	 */
	private int value = -1;

	public JBAValue(String valueId, int minValue, int maxValue) {
		super();
		this.id = valueId;
		this.min = minValue;
		this.max = maxValue;
	}

	public String getId() {
		return this.id;
	}
	
	public int getValue() {
		return this.value;
	}
	public int getMaxValue(){
		return this.max;
	}
	public int getMinValue(){
		return this.min;
	}
	public void setValue(int currentValue){
		this.value=currentValue;
	}
	
	public String toString(){
		return "Value-id:"+this.id+",minValue:"+this.min+",maxValue:"+max+",currentValue:"+this.value;
	}

	/**
	 * Two values are equal when their ids match, so a status keeps only the latest of each id.
	 */
	public boolean equals(Object object) {
		if (object instanceof JBAValue)
			return this.id == null ? ((JBAValue) object).id == null : this.id.equals(((JBAValue) object).id);
		return false;
	}

	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}
}
