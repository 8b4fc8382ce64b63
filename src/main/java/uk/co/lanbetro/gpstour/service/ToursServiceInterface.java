/*
 * Lists what the screens call on the tours service: tour and track selection, playback control and
 * progress text, GPS and location settings, map lines and pins, tab visibility flags, content
 * updates and diagnostics files. MainActivity receives it in serviceConnected and passes it to
 * each tab fragment it has created. After a successful content update, MainActivity calls
 * saveState, then setupTours, refreshes the fragments and finally calls restoreState.
 */
package uk.co.lanbetro.gpstour.service;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.List;

import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.model.Tour;

/**
 * What the screens use of the tours service
 */
public interface ToursServiceInterface {
    void restoreState();
    void saveState();
    void setupTours();
    /**
     * MainActivity treats false as an update that could not start and reports the failure at once;
     * with true it waits for an Updater broadcast to report the result.
     */
    boolean updateContent();
    void selectTour(int index);
    Tour getTour(int index);
    int getSelectedTourIndex();
    String getPlayingWaypointTitle();
    String getNextToPlayWaypointTitle();
    AudioWaypoint getTrack(int index);
    ToursService.PlaybackState getPlaybackState();
    boolean isUpdatesDetected();
    void playbackResume();
    void playbackPause();
    void playbackAdvance();
    void playbackRewind();
    int getBackgroundColor();
    int getCurrentTrackIndex();
    void updatePlaybackPosition(float progress, boolean fromUser);
    void selectTrackAtIndex(int index);
    void resetTour();
    boolean isHardwareGPSAvailable();
    boolean isDeniedPermissionToEnableGPS();
    void startLocationUpdates();
    void setAskedUserForLocationAccess();
    boolean isGpsTriggerStateOn();
    void setGpsTriggerState(boolean on);
    boolean isShowGpxWaypoints();
    boolean isShowJsonWaypoints();
    int getDesiredLocationAccuracy();
    boolean isDiagnosticsEnabled();
    boolean isShouldShowInfoTab();
    boolean isShouldShowToursTab();
    /**
     * MainActivity shows the tours tab only when isShouldShowToursTab is true and this is false.
     */
    boolean isShouldHideToursTab();
    String getPlaybackTimeRemaining();
    int getPlaybackProgress();
    String getPlaybackTimeElapsed();
    void setMapRotationOn(boolean on);
    boolean isMapRotationOn();
    boolean isMapRotationAvailable();
    int getCurrentTourTrackColor();
    List<LatLng> getCurrentTourMapTrack();
    List<MapWaypoint> getCurrentTourMapGpxWaypoints();
    List<MapWaypoint> getCurrentTourMapJsonWaypoints();
    boolean isShouldShowMapButton();
    String[] getTourTitles();
    String[] getTrackTitles();
    List<String> getGpsPlayedTrackTitles();
    File[] getDiagnosticsFiles();
    /**
     * MainActivity reads alwaysOpenOnHelp and infoTabPage from the returned configuration.
     */
    AppConfiguration getAppConfiguration();
    boolean isShouldShowUserLocationOnMap();
}
