/*
 * Splits a firmware response on a fixed separator into fields, checks it, and finds where data
 * starts after the flag fields; call getValAndGenResVal before reading mValue or getDataPos.
 */
package com.microchip.ja.android.manager;

public class JBAFwResponseObject {
	public String[] mValue;

	private int mTor = -1;
	private int mNoOfFlags = -1;
	/**
	 * Index of the first data field, which is 2 plus the flag count; for example, 3 flags gives 5.
	 */
	private int dataPos = 2;
	private String mData = "";

	public int getDataPos() {
		return dataPos;
	}

	private void clearWhiteSpace(String responseData) {
		mData = responseData.replaceAll("^\\s\\s*", "").replaceAll("\\s\\s*$", "")
				.replaceAll("(\r\n|\n|\r)", "");
	}

	public boolean getValAndGenResVal(String responseData) {
		mTor = -1;
		mNoOfFlags = -1;
		dataPos = 2;
		mData = "";
		mValue = new String[10];
		clearWhiteSpace(responseData);
		obtainResponseValues();
		// Valid only when the first field parses to 0–998 and the last field is exactly "EndRes";
		// a non-numeric first field leaves mTor at -1, so the check fails.
		return (mTor < 999 && mTor >= 0)
				&& mValue[mValue.length - 1].equals("EndRes");
	}

	private void obtainResponseValues() {
		// A response with no separator yields a single field, which leaves the flag count unset.
		mValue = mData.split("qwhgpstgriz");
		try {
			mTor = Integer.parseInt(mValue[0]);
			if (mValue.length > 1)
				mNoOfFlags = Integer.parseInt(mValue[1]);
		} catch (NumberFormatException nfe) {
		}
		for (int i = 0; i < mNoOfFlags; i++)
			dataPos++;
	}
}
