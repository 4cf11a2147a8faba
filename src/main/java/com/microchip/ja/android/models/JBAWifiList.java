/*
 * Mutable record of one Wi-Fi network from a scan: its name, signal level, BSSID, the Android
 * ScanResult and a selection flag. The fields are independent, so the name and BSSID are not read
 * from the stored ScanResult. There is no equals override, so lists compare entries by identity.
 */
package com.microchip.ja.android.models;

import android.net.wifi.ScanResult;

public class JBAWifiList {
private	String wifiName;
private int wifiSignalLevel;
private boolean isWifiSelected=false;
private String bssid;
private ScanResult scanResult;
public String getWifiName() {
	return wifiName;
}
public void setWifiName(String wifiName) {
	this.wifiName = wifiName;
}

public boolean isWifiSelected() {
	return isWifiSelected;
}
public void setWifiSelected(boolean isWifiSelected) {
	this.isWifiSelected = isWifiSelected;
}
public int getWifiSignalLevel() {
	return wifiSignalLevel;
}
public void setWifiSignalLevel(int wifiSignalLevel) {
	this.wifiSignalLevel = wifiSignalLevel;
}
public String getBssid() {
	return bssid;
}
public void setBssid(String bssid) {
	this.bssid = bssid;
}
public ScanResult getScanResult() {
	return scanResult;
}
public void setScanResult(ScanResult scanResult) {
	this.scanResult = scanResult;
}

}
