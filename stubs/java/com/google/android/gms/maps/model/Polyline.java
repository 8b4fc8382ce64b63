// A plain stand-in for Google Play services' Maps, which can't run here:
// a line on the pretend map is just its colour and points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private final int mColor;

    /** Made by the stand-in GoogleMap. */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }
}
