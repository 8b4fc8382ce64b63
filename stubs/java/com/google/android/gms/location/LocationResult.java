// A plain stand-in for Google Play services' fused location provider, which
// can't run here: a list of locations, the newest last.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public Location getLastLocation() {
        if (mLocations.isEmpty()) {
            return null;
        }
        return mLocations.get(mLocations.size() - 1);
    }
}
