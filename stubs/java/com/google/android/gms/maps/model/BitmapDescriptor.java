// A plain stand-in for Google Play services' Maps, which can't run here:
// remembers which image a marker would be drawn with (an asset name or a Bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final String mAssetName;
    private final Bitmap mBitmap;

    BitmapDescriptor(String assetName, Bitmap bitmap) {
        mAssetName = assetName;
        mBitmap = bitmap;
    }

    public String getAssetName() {
        return mAssetName;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
