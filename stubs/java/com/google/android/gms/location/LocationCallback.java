// A plain stand-in for Google Play services' fused location provider, which
// can't run here: told of each location the stand-in client passes on from
// Android's LocationManager.
package com.google.android.gms.location;

/**
 * No onLocationAvailability, unlike Play services.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
