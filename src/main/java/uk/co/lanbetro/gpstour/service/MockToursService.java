/*
 * Implements ToursServiceInterface with no behaviour and no state. Each void method does nothing,
 * and each query returns a fixed value: null, -1, false, 0, 100, a fixed colour, or a new empty
 * array or list. Because nothing is stored, calls can be made in any order and repeated calls give
 * the same answers. Code using this class must cope with the null returned for tours, tracks,
 * waypoint titles, playback times and the app configuration.
 */
package uk.co.lanbetro.gpstour.service;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.model.Tour;

public class MockToursService implements ToursServiceInterface {
    @Override
    public void restoreState() {

    }

    @Override
    public void saveState() {

    }

    @Override
    public void setupTours() {

    }

    @Override
    public boolean updateContent() {
        // Reports that no content was updated, and isUpdatesDetected also reports none.
        return false;
    }

    @Override
    public void selectTour(int index) {

    }

    @Override
    public Tour getTour(int index) {
        // Returns null for every index, so no tour ever exists.
        return null;
    }

    @Override
    public int getSelectedTourIndex() {
        // -1 means no tour is selected, in line with getCurrentTrackIndex returning -1 and the
        // NO_SELECTED_TRACK playback state.
        return -1;
    }

    @Override
    public String getPlayingWaypointTitle() {
        return null;
    }

    @Override
    public String getNextToPlayWaypointTitle() {
        return null;
    }

    @Override
    public AudioWaypoint getTrack(int index) {
        return null;
    }

    @Override
    public ToursService.PlaybackState getPlaybackState() {
        return ToursService.PlaybackState.NO_SELECTED_TRACK;
    }

    @Override
    public boolean isUpdatesDetected() {
        return false;
    }

    @Override
    public void playbackResume() {

    }

    @Override
    public void playbackPause() {

    }

    @Override
    public void playbackAdvance() {

    }

    @Override
    public void playbackRewind() {

    }

    @Override
    public int getBackgroundColor() {
        // A fixed white background, whatever tour is involved.
        return Color.WHITE;
    }

    @Override
    public int getCurrentTrackIndex() {
        return -1;
    }

    @Override
    public void updatePlaybackPosition(float progress, boolean fromUser) {

    }

    @Override
    public void selectTrackAtIndex(int index) {

    }

    @Override
    public void resetTour() {

    }

    @Override
    public boolean isHardwareGPSAvailable() {
        // GPS hardware is reported as present and permission as not denied, but the GPS trigger is
        // reported as off.
        return true;
    }

    @Override
    public boolean isDeniedPermissionToEnableGPS() {
        return false;
    }

    @Override
    public void startLocationUpdates() {

    }

    @Override
    public void setAskedUserForLocationAccess() {

    }

    @Override
    public boolean isGpsTriggerStateOn() {
        return false;
    }

    @Override
    public void setGpsTriggerState(boolean on) {

    }

    @Override
    public boolean isShowGpxWaypoints() {
        return false;
    }

    @Override
    public boolean isShowJsonWaypoints() {
        return false;
    }

    @Override
    public int getDesiredLocationAccuracy() {
        // A fixed accuracy value that no setter here can change.
        return 100;
    }

    @Override
    public boolean isDiagnosticsEnabled() {
        return false;
    }

    @Override
    public boolean isShouldShowInfoTab() {
        return false;
    }

    @Override
    public boolean isShouldShowToursTab() {
        return false;
    }

    @Override
    public boolean isShouldHideToursTab() {
        return false;
    }

    @Override
    public String getPlaybackTimeRemaining() {
        // Null rather than an empty string, so display code must check before using it.
        return null;
    }

    @Override
    public int getPlaybackProgress() {
        // Progress stays at 0 because playback never starts.
        return 0;
    }

    @Override
    public String getPlaybackTimeElapsed() {
        return null;
    }

    @Override
    public void setMapRotationOn(boolean on) {

    }

    @Override
    public boolean isMapRotationOn() {
        return false;
    }

    @Override
    public boolean isMapRotationAvailable() {
        return false;
    }

    @Override
    public int getCurrentTourTrackColor() {
        // Track colour is fixed at blue, although the track list is always empty.
        return Color.BLUE;
    }

    @Override
    public List<LatLng> getCurrentTourMapTrack() {
        // A new empty list is built on each call, so a caller that adds to it does not change
        // later results.
        return new ArrayList<>();
    }

    @Override
    public List<MapWaypoint> getCurrentTourMapGpxWaypoints() {
        return new ArrayList<>();
    }

    @Override
    public List<MapWaypoint> getCurrentTourMapJsonWaypoints() {
        return new ArrayList<>();
    }

    @Override
    public boolean isShouldShowMapButton() {
        return false;
    }

    @Override
    public String[] getTourTitles() {
        // Zero-length arrays rather than null, so loops over tour or track titles run no times.
        return new String[0];
    }

    @Override
    public String[] getTrackTitles() {
        return new String[0];
    }

    @Override
    public List<String> getGpsPlayedTrackTitles() {
        return new ArrayList<>();
    }

    @Override
    public File[] getDiagnosticsFiles() {
        return new File[0];
    }

    @Override
    public AppConfiguration getAppConfiguration() {
        // No configuration object is available from this class.
        return null;
    }

    @Override
    public boolean isShouldShowUserLocationOnMap() {
        return false;
    }
}
