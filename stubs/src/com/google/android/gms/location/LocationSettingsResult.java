// Stand-in for Google Play services' LocationSettingsResult (not served by any registry).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Pairs a status with an empty states object, unlike Play services, whose states report which
 * location settings are usable.
 */
public final class LocationSettingsResult implements Result {

    private final Status mStatus;
    private final LocationSettingsStates mStates = new LocationSettingsStates();

    public LocationSettingsResult(Status status) {
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return mStates;
    }
}
