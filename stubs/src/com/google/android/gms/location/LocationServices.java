// Stand-in for Google Play services' LocationServices (not served by any registry).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
