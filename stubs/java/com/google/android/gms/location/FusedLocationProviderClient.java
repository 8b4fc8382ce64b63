// A plain stand-in for Google Play services' fused location provider, which
// can't run here: it passes on the device's GPS locations from Android's
// LocationManager, one LocationManager listener per LocationCallback.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {

    private final Context mContext;
    private final Map<LocationCallback, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);

        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        // Only GPS_PROVIDER is listened to, and the request's priority and fastest interval are
        // ignored, unlike Play services, which fuses several sources; a null looper means the main
        // looper here, not the calling thread's.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                listener, looper != null ? looper : Looper.getMainLooper());
        mListeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            getLocationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
