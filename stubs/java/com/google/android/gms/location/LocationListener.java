// A plain stand-in for Google Play services' fused location provider, which
// can't run here: the listener interface the app implements.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
