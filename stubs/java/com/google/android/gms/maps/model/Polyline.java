// A plain stand-in for Google Play services' Maps, which can't run here:
// a line on the pretend map is just its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;

    /** Made by the stand-in GoogleMap. */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }
}
