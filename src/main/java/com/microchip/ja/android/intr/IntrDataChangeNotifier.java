/*
 * Callback that tells a listener its underlying data has changed.
 */
package com.microchip.ja.android.intr;

public interface IntrDataChangeNotifier {
	public void notifyDataSetChanged();
}
