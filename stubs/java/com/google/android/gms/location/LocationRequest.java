// A plain stand-in for Google Play services' fused location provider, which
// can't run here: holds the request's settings; only the interval is used
// (as the minimum time between updates from Android's LocationManager).
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval;
    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mExpirationTime = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setExpirationDuration(long durationMillis) {
        long now = SystemClock.elapsedRealtime();
        if (durationMillis > Long.MAX_VALUE - now) {
            mExpirationTime = Long.MAX_VALUE;
        }
        else {
            mExpirationTime = now + durationMillis;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    /**
     * Stores negative values, which Play services rejects with IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public long getInterval() {
        return mInterval;
    }
}
