/*
 * Starts the tours service and binds to it while the activity is resumed, unbinding on every
 * pause. Before unbinding, onPause records whether the service should be stopped: when the GPS
 * trigger is off or the selected tour is finished. In that case serviceDisconnected stops the
 * service, and the next onResume starts it again with a fresh binder helper before binding.
 * Subclasses and their fragments reach the bound service through getService.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceBinderHelper;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;

public abstract class BaseActivity extends AppCompatActivity implements ToursServiceBinderHelper.ServiceConnectionListener {


    private ToursServiceBinderHelper mServiceBinder;

    /**
     * Set in onPause and read in serviceDisconnected and the next onResume; if the service was not
     * bound at pause time, it keeps its earlier value.
     */
    private boolean mShutdownService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialiseService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mShutdownService) {
            initialiseService();
            mShutdownService = false;
        }

        mServiceBinder.doBindService(getApplicationContext(), this);
    }


    @Override
    protected void onPause() {
        super.onPause();

        ToursServiceInterface tsi = getService();
        if (tsi != null) {
            // Stop when GPS triggering is off, since nothing needs the service in the background,
            // or when the current tour is done.
            mShutdownService = !tsi.isGpsTriggerStateOn()
                    || isCurrentTourCompleted(tsi);
        }
        mServiceBinder.doUnbindService(getApplicationContext());
    }



    /**
     * A tour counts as complete when the count of played track titles equals its waypoint count,
     * e.g. 5 played of 5 waypoints; index -1 (no tour selected) also counts as complete.
     */
    private boolean isCurrentTourCompleted(ToursServiceInterface tsi) {
        int tourIndex = tsi.getSelectedTourIndex();
        if (tourIndex == -1) {
            return true;
        }

        Tour tour = tsi.getTour(tourIndex);

        return tsi.getGpsPlayedTrackTitles().size() == tour.waypoints.length;
    }

    public void initialiseService() {
        Intent startIntent = new Intent(this, ToursService.class);
        startIntent.setAction(ToursService.ACTION_START_FOREGROUND);

        boolean gpsTrigger = new UserPreferences(this).getGps();
        // On API 26 and above with GPS triggering on, the service is started in the foreground;
        // otherwise it is started as a plain service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gpsTrigger) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }

        // Replaces any earlier helper, so after a shutdown onResume has to call this before
        // doBindService.
        mServiceBinder = new ToursServiceBinderHelper();
    }



    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public ToursServiceInterface getService() {
        return mServiceBinder.getService();
    }

    @Override
    public void serviceConnected(ToursServiceInterface service) {
        // Default implementation does nothing
    }

    @Override
    public void serviceDisconnected() {
        if (mShutdownService) {
            // If the GPS trigger is off, or we've finished the tour,
            // shutdown again.
            stopService(new Intent(this, ToursService.class));
        }
    }



}
