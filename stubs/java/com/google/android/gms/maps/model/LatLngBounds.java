// A plain stand-in for Google Play services' Maps, which can't run here:
// the smallest latitude/longitude box around the points given to its Builder
// (no wrapping across the 180th meridian).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {

        private boolean mHasPoints;
        private double mSouth, mWest, mNorth, mEast;

        public Builder include(LatLng point) {
            if (!mHasPoints) {
                mSouth = mNorth = point.latitude;
                mWest = mEast = point.longitude;
                mHasPoints = true;
            }
            else {
                mSouth = Math.min(mSouth, point.latitude);
                mNorth = Math.max(mNorth, point.latitude);
                mWest = Math.min(mWest, point.longitude);
                mEast = Math.max(mEast, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (!mHasPoints) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
