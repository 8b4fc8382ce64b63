// A plain stand-in for Google Play services' Maps, which can't run here:
// told when the pretend map is ready to use.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
