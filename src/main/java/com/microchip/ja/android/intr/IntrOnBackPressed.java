/*
 * Back-press hook; the boolean reports whether the press was handled.
 */
package com.microchip.ja.android.intr;

public interface IntrOnBackPressed {
	public boolean onBackButtonBressed();
}
