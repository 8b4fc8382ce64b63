/*
 * Wraps the Play services fused location client to deliver position updates to a delegate, and
 * also accepts simulated positions broadcast locally by Demo. connect creates the client,
 * registers the demo receiver and starts updates. requestLocationUpdates checks permissions,
 * replaces any running request with a high-accuracy one that expires after an hour, checks device
 * location settings, and registers the callback only if that check succeeds. Real results and demo
 * broadcasts both pass through one listener, which records the last location and lets the delegate
 * accept it. A shared active flag gates the demo receiver, connect, disconnect and pause.
 */
package uk.co.lanbetro.gpstour.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationHelper {

    private static final int REQUEST_PERMISSION_ACCESS_LOCATION = 1002;
    /**
     * Used both as the fused request's expiration and as the delay of the local runnable that
     * pauses updates, so the two end together.
     */
    private static final long EXPIRATION_DURATION = 1000 * 60 * 60; // 1 hour
    /**
     * An accepted location renews the request once less than this remains, which for a one-hour
     * request is from 55 minutes onward.
     */
    private static final long RENEW_LOCATION_REQUEST_IF_EXPIRES_IN = 1000 * 60 * 5; // 5 minutes
    /**
     * Set as soon as a request is built, before the settings check answers, and cleared only by
     * pause.
     */
    private boolean mLocationUpdatesActive;
    private FusedLocationProviderClient mFusedLocationClient;
    private final AppCompatActivity mActivity;
    private final LocationHelperDelegate mDelegate;
    private final Context mContext;
    private boolean mAppCannotAskToChangeToUseGps;
    /**
     * Non-null only while updates are active; its expiration time drives
     * isLocationRequestExpiringSoon.
     */
    private LocationRequest mCurrentLocationRequest;
    private boolean mGpsTriggerOn;
    private final boolean mIsUsedInBackground;
    private Location mLastLocation;
    private boolean mDisableAskUserForLocationAccess;
    /**
     * Bound to the looper of the thread that constructs the helper, so the expiry runnable runs on
     * that thread.
     */
    private final Handler mHandler = new Handler();
    private BroadcastReceiver mDemoReceiver;
    /**
     * Fires EXPIRATION_DURATION after the most recent requestLocationUpdates call that passed the
     * permission check, because each such call cancels and reposts it.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("Pausing as location request expired");
            pause();
        }
    };

    /**
     * NOT_HANDLED is returned for any request code other than the one this class uses for its
     * permission prompt.
     */
    public enum LocationHelperPermissionResult {
        PERMISSION_GRANTED,
        PERMISSION_DENIED,
        NOT_HANDLED
    }

    public interface LocationHelperDelegate {
        void onLocationHelperConnected();
        /**
         * The return value says whether the location was accepted; only accepted locations can
         * trigger renewal of an expiring request.
         */
        boolean locationUpdated(Location location);
    }

    /**
     * Without an activity the helper cannot show the permission prompt or the settings resolution
     * dialog, so missing permission simply stops requestLocationUpdates.
     */
    public LocationHelper(Context context, LocationHelperDelegate locationHelperDelegate,
                          boolean usedInBackground) {
        mActivity = null;
        mContext = context.getApplicationContext();
        mDelegate = locationHelperDelegate;
        mIsUsedInBackground = usedInBackground;
    }

    public LocationHelper(AppCompatActivity activity, LocationHelperDelegate locationHelperDelegate,
                          boolean usedInBackground) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mDelegate = locationHelperDelegate;
        mIsUsedInBackground = usedInBackground;
    }

    /**
     * Reports whether the GPS provider is enabled in system settings, independent of whether this
     * helper is receiving updates.
     */
    public boolean isHardwareGPSAvailable() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isDeniedAccessToEnableGPS() {
        return mAppCannotAskToChangeToUseGps;
    }

    public void setGpsTriggerOn(boolean gpsTriggerOn) {
        mGpsTriggerOn = gpsTriggerOn;
    }

    private static final Logger LOG = LoggerFactory.getLogger(LocationHelper.class);

    public void connect() {
        // connect may be called repeatedly; the null checks stop a second client or a duplicate
        // receiver from being created.
        if (mFusedLocationClient == null) {
            LOG.info("Creating fused location client");
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        }

        if (mDemoReceiver == null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            mDemoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Demo points are dropped unless updates are active, so a paused or expired
                    // helper ignores broadcasts just as it stops real fixes.
                    if (mLocationUpdatesActive) {
                        LOG.info("Registering fused location client receiver in LocationHelper");
                        Location location = new Location("DEMO");
                        // Missing extras default to 0, which yields a location at latitude 0 and
                        // longitude 0.
                        location.setLatitude(intent.getDoubleExtra(Demo.EXTRA_LATITUDE, 0));
                        location.setLongitude(intent.getDoubleExtra(Demo.EXTRA_LONGITUDE, 0));
                        mLocationListener.onLocationChanged(location);
                    }
                }
            };
            broadcastManager.registerReceiver(mDemoReceiver, new IntentFilter(Demo.INTENT_FILTER));
        }

        if (!mLocationUpdatesActive) {
            LOG.info("Requesting location updates");
            requestLocationUpdates();
        }
    }

    public void disconnect() {
        if (mLocationUpdatesActive) {
            LOG.info("Pausing location updates");
            pause();
        }
        // Unregistering and clearing the field lets a later connect register a fresh receiver.
        if (mDemoReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDemoReceiver);
            mDemoReceiver = null;
        }
    }

    public void pause() {
        // Calling this when updates are not active, or before connect has created the client, does
        // nothing.
        if (mFusedLocationClient != null && mLocationUpdatesActive) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationUpdatesActive = false;
            // Clearing the request makes isLocationRequestExpiringSoon return false until a new
            // request is built.
            mCurrentLocationRequest = null;
        }
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            if (mDelegate != null) {
                boolean updated = mDelegate.locationUpdated(location);
                // Renew the request before it expires
                if (updated && isLocationRequestExpiringSoon()) {
                    // requestLocationUpdates pauses and rebuilds the request, so renewal restarts
                    // both the one-hour expiry and the pause timer, and it also reruns the
                    // permission check.
                    requestLocationUpdates();
                }
            }
        }
    };

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            LOG.info("Location result received " + locationResult);
            if (locationResult == null) {
                return;
            }
            // Only the newest location in a batched result is passed on; earlier ones in the batch
            // are not delivered.
            Location location = locationResult.getLastLocation();
            mLocationListener.onLocationChanged(location);
        }
    };

    public LocationHelperPermissionResult handleOnRequestPermissionsResult(int requestCode,
                                                                  @NonNull String permissions[],
                                                                  @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_LOCATION: {
                LOG.info("Location permission request received");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mDelegate != null) {
                        // This method notifies the delegate but does not start updates itself.
                        mDelegate.onLocationHelperConnected();
                    }
                    try {
                        return LocationHelperPermissionResult.PERMISSION_GRANTED;
                    } catch (SecurityException e) {
                        showLocationPermissionDenied();
                        return LocationHelperPermissionResult.PERMISSION_DENIED;
                    }

                } else {
                    showLocationPermissionDenied();
                    return LocationHelperPermissionResult.PERMISSION_DENIED;
                }
            }
        }
        return LocationHelperPermissionResult.NOT_HANDLED;
    }

    private boolean askForPermission() {
        boolean hasFineLocationPermission =
                ActivityCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission =
                ActivityCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;

        // Both fine and coarse permission are required; lacking either triggers a prompt for both.
        if (!hasFineLocationPermission || !hasCoarseLocationPermission) {
            if (mActivity != null) {
                LOG.info("Asking for location permission");
                ActivityCompat.requestPermissions(mActivity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        },
                        REQUEST_PERMISSION_ACCESS_LOCATION);
            }
            // Returns false even after showing the prompt, so the caller stops now and updates
            // begin only when requested again after a grant.
            return false;
        } else {
            LOG.info("Location permission granted");
            if (mDelegate != null) {
                // Runs whenever permission is found granted, so the delegate is notified on every
                // request and renewal, not just the first.
                mDelegate.onLocationHelperConnected();
            }
            return true;
        }
    }

    public void requestLocationUpdates() throws SecurityException {
        if (!askForPermission()) {
            LOG.info("Cannot start location updates");
            return;
        }
        // Pausing first removes the callback from any earlier request, so a renewal does not leave
        // two requests registered.
        pause();

        mLocationUpdatesActive = true;
        mCurrentLocationRequest = LocationRequest.create();
        mCurrentLocationRequest.setExpirationDuration(EXPIRATION_DURATION);
        // The requested interval is 5 s on external power and 10 s on battery, while locations may
        // still arrive as often as once per second.
        mCurrentLocationRequest.setFastestInterval(1000);
        if (isPowerConnected()) {
            mCurrentLocationRequest.setInterval(1000 * 5);
        } else {
            mCurrentLocationRequest.setInterval(1000 * 10);
        }
        mCurrentLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mCurrentLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(mContext);
        // The settings check is asynchronous; the callback is registered only on success, but the
        // active flag is already set and the expiry timer is posted below regardless.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Uses the client created in connect, so connect must run before a request reaches
                // this point.
                mFusedLocationClient.requestLocationUpdates(mCurrentLocationRequest,
                        mLocationCallback,
                        null);
                LOG.info("Location updates requested");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only resolvable failures with an activity present lead to the system dialog;
                // other failures leave no callback registered while the active flag stays set.
                if (e instanceof ResolvableApiException) {
                    if (mActivity != null) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // The dialog's outcome is delivered to the activity's onActivityResult
                            // under the same request code used for the permission prompt.
                            resolvable.startResolutionForResult(mActivity,
                                    REQUEST_PERMISSION_ACCESS_LOCATION);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            }
        });
        // Pause once the request has expired
        mHandler.removeCallbacks(mExpiredRunnable);
        mHandler.postDelayed(mExpiredRunnable, EXPIRATION_DURATION);
    }

    private boolean isPowerConnected() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery status without registering
        // anything.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // How are we charging?
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Wireless charging counts as external power only on releases after Jelly Bean; older
            // releases check only AC and USB.
            return (status == BatteryManager.BATTERY_PLUGGED_AC
                    || status == BatteryManager.BATTERY_PLUGGED_USB
                    || status == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        } else {
            return (status == BatteryManager.BATTERY_PLUGGED_AC
                    || status == BatteryManager.BATTERY_PLUGGED_USB);
        }
    }

    private void showLocationPermissionDenied() {
        String errorMessage = "Permission denied to access device location";
        LOG.info(errorMessage);
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
    }

    private boolean isLocationRequestExpiringSoon() {
        if (mCurrentLocationRequest == null) {
            return false;
        } else {
            // getExpirationTime is an elapsedRealtime timestamp, so this is the milliseconds left;
            // 56 minutes into a one-hour request it is 240000, below 300000, so renewal is due.
            long expiringIn = mCurrentLocationRequest.getExpirationTime() - SystemClock.elapsedRealtime();
            return expiringIn < RENEW_LOCATION_REQUEST_IF_EXPIRES_IN;
        }
    }

    public void setAskedUserForLocationAccess() {
        mDisableAskUserForLocationAccess = true;
    }

    public Location lastLocation() {
        // Holds the latest real or demo location, or null before the first one arrives.
        return mLastLocation;
    }
}
