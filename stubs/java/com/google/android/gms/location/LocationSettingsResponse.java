// A plain stand-in for Google Play services' fused location provider, which
// can't run here: an empty answer meaning "the location settings are fine".
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
