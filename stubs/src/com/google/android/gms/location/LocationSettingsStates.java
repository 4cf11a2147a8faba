// Stand-in for Google Play services' LocationSettingsStates (not served by any registry): the
// code only fetches it, so it holds nothing.
package com.google.android.gms.location;

/**
 * No getters, unlike Play services.
 */
public final class LocationSettingsStates {
}
