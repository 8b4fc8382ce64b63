/*
 * Stores this app's settings in one private SharedPreferences file: the selected tour name, the
 * GPS switch, a first-run flag, map auto-rotation, and a set of played track names for each tour.
 * Each setter writes through apply(), which updates the in-memory values at once and saves to disk
 * in the background. Each getter reads the value back with its own fallback default. Played tracks
 * get a separate key per tour, built from a prefix and the tour's name.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserPreferences {

    private final Context mContext;
    private static final String PREF_SELECTED_TOUR = "SELECTED_TOUR";
    private static final String PREF_TRACKS = "TRACKS";
    private static final String PREF_GPS = "GPS";
    private static final String PREF_APP_ALREADY_RUN = "APP_ALREADY_RUN";
    private static final String PREFS = "PREFS";
    private static final String PREF_MAP_AUTO_ROTATION = "MAP_AUTO_ROTATION";

    public UserPreferences(Context context) {
        // Holding the application context rather than the one passed in keeps this object from
        // referencing a shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();
    }

    public void setSelectedTour(String selectedTourName) {
        getSharedPreferences(mContext).edit().putString(PREF_SELECTED_TOUR, selectedTourName).apply();
    }

    public String getSelectedTour() {
        return getSharedPreferences(mContext).getString(PREF_SELECTED_TOUR, null);
    }

    public void clearSelectedTour() {
        getSharedPreferences(mContext).edit().remove(PREF_SELECTED_TOUR).apply();
    }

    public void setGpsPlayedTracks(List<String> list, Tour tour) {
        // Copying the list into a HashSet drops duplicate names and their order, so
        // getGpsPlayedTracks may return them in a different order.
        getSharedPreferences(mContext).edit().putStringSet(keyForTour(PREF_TRACKS, tour), new HashSet<String>(list)).apply();
    }

    public List<String> getGpsPlayedTracks(Tour tour) {
        // A null tour returns an empty list here, because keyForTour would dereference it.
        if(tour == null){
            return new ArrayList<String>();
        }else {
            Set<String> storedSet = getSharedPreferences(mContext).getStringSet(keyForTour(PREF_TRACKS, tour), new HashSet<String>());
            // The set from SharedPreferences is copied into a new list, so callers can change the
            // result without touching the stored set.
            ArrayList<String> result = new ArrayList<String>(storedSet);
            return result;
        }
    }

    public void setGps(boolean on) {
        getSharedPreferences(mContext).edit().putBoolean(PREF_GPS, on).apply();
    }

    public boolean getGps() {
        // GPS counts as on until setGps(false) has been stored.
        return getSharedPreferences(mContext).getBoolean(PREF_GPS, true);
    }

    public void setAppAlreadyRun(boolean appAlreadyRun){
        getSharedPreferences(mContext).edit().putBoolean(PREF_APP_ALREADY_RUN, appAlreadyRun).apply();
    }

    public boolean getIsAppAlreadyRun(){
        return getSharedPreferences(mContext).getBoolean(PREF_APP_ALREADY_RUN, false);
    }

    /**
     * The caller chooses the default, which is returned until setMapRotationEnabled has been
     * called.
     */
    public boolean getIsMapRotationEnabled(boolean enabledByDefault) {
        return getSharedPreferences(mContext).getBoolean(PREF_MAP_AUTO_ROTATION, enabledByDefault);
    }

    public void setMapRotationEnabled(boolean enabled){
        getSharedPreferences(mContext).edit().putBoolean(PREF_MAP_AUTO_ROTATION, enabled).apply();
    }

    private String keyForTour(String type, Tour tour) {
        // For a tour named "Castle" and prefix PREF_TRACKS this gives "TRACKS_Castle", so two
        // tours with the same name share one entry.
        return type + "_" + tour.name;
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
