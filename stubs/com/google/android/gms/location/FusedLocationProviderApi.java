// Stand-in for com.google.android.gms.location.FusedLocationProviderApi: location updates for a
// connected GoogleApiClient stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** Reports fixes to the listener until the client disconnects. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
