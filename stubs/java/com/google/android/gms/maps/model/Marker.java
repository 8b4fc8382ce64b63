// A plain stand-in for Google Play services' Maps, which can't run here:
// a marker is just its settings, kept in its map's list of markers until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOwner;
    private LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private Object mTag;

    /** Made by the stand-in GoogleMap, which passes its own list of markers. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
