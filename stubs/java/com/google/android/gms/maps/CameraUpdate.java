// A plain stand-in for Google Play services' Maps, which can't run here:
// a camera move, either to a given position or to the centre of some bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        mPosition = position;
        mBounds = bounds;
    }

    /** The camera position after this update is applied to the current one. */
    CameraPosition applyTo(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        // there is no real screen, so the padding changes nothing
        return CameraPosition.builder()
                .target(mBounds.getCenter())
                .zoom(current.zoom)
                .bearing(current.bearing)
                .build();
    }
}
