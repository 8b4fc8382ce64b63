// A plain stand-in for Google Play services' fused location provider, which
// can't run here: the settings are fine when Android's LocationManager has
// its GPS provider enabled; otherwise the check fails with an ApiException
// that offers no resolution.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {

    private final Context mContext;

    SettingsClient(Context context) {
        mContext = context;
    }

    /**
     * The request is ignored here, while Play services checks each setting it asks for.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "GPS location provider is disabled")));
    }
}
