/*
 * Replays a list of coordinates as simulated positions. After start, a handler re-posts one
 * runnable every 250 ms, and each run broadcasts the next point locally as latitude and longitude
 * extras. After the last point it loops back to the first until stop cancels the pending run.
 */
package uk.co.lanbetro.gpstour.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Demo {
    public static String INTENT_FILTER = "uk.co.lanbetro.gpstour.location.Demo";

    public static String EXTRA_LATITUDE = "LATITUDE";
    public static String EXTRA_LONGITUDE = "LONGITUDE";

    private final Context mContext;

    private Handler mHandler;
    private List<LatLng> mTrackLatLngs;
    private boolean mRunning;
    private int mCurrentPosition;

    public Demo(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setTrack(List<LatLng> trackLatLngs) {
        mTrackLatLngs = trackLatLngs;
        mCurrentPosition = 0;
    }

    public void start() {
        if (mHandler == null) {
            // A Handler built with no looper binds to the looper of the thread that first calls
            // start, so that thread must have one; later starts reuse it.
            mHandler = new Handler();
        }
        mRunning = true;
        postNextLocation();
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(locationRunnable);
    }

    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentPosition < mTrackLatLngs.size()) {
                LatLng nextLatLng = mTrackLatLngs.get(mCurrentPosition++);
                // With this wrap, a three-point track broadcasts indexes 0, 1, 2 and then 0 again.
                if (mCurrentPosition >= mTrackLatLngs.size()) {
                    mCurrentPosition = 0;
                }
                Intent intent = new Intent(Demo.INTENT_FILTER);
                intent.putExtra(EXTRA_LATITUDE, nextLatLng.latitude);
                intent.putExtra(EXTRA_LONGITUDE, nextLatLng.longitude);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            // Re-posting happens even for an empty track, so the loop keeps ticking and broadcasts
            // again once setTrack supplies points and resets the index to 0.
            postNextLocation();
        }
    };

    private void postNextLocation() {
        mHandler.postDelayed(locationRunnable, 250);
    }
}
