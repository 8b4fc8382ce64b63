/*
 * Drives ToursService playback through the main screen under Robolectric. A test opens a tour from
 * the tours list, then taps tracks and buttons or feeds GPS fixes at waypoint coordinates. It
 * checks the service's playback state, current track, GPS-played titles and the playback controls.
 * Each helper advances the main looper afterwards so taps and fixes reach the service; each fix
 * also runs eleven seconds. Every track lasts AppHost.TRACK_MILLISECONDS, sixty seconds, so
 * waiting that long plus one second finishes one.
 */
package uk.co.lanbetro.gpstour.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.gpstour.AppHost;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService.PlaybackState;
import uk.co.lanbetro.gpstour.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    // tour1 "Old Town walk": three waypoints; tour2 "Pier walk": two
    private static final double[][] OLD_TOWN = {{50.82430, -0.14240}, {50.82170, -0.14000}, {50.82080, -0.13830}};
    /**
     * Each pair is latitude then longitude, listed in the tour's track order, so PIER[1] is the
     * waypoint of its second track.
     */
    private static final double[][] PIER = {{50.81690, -0.13720}, {50.81880, -0.13160}};

    private final AppHost mHost = new AppHost();
    private MainActivity mActivity;
    private ToursService mService;

    /**
     * Tour 0 is "Old Town walk" and tour 1 "Pier walk"; the short run lets the service select the
     * tour and the playlist fill before tracks are tapped.
     */
    private void openTour(int tour) {
        new UserPreferences(RuntimeEnvironment.getApplication()).setAppAlreadyRun(true);
        mActivity = mHost.launch().get();
        mService = mHost.getService();
        ((RecyclerView) mActivity.findViewById(R.id.toursRecyclerView)).getChildAt(tour).performClick();
        AppHost.run(Duration.ofMillis(200));
    }

    private void tapTrack(int track) {
        ((RecyclerView) mActivity.findViewById(R.id.playlistRecyclerView)).getChildAt(track).performClick();
        // Three seconds of a sixty-second track leaves elapsed at 00:03 and remaining at -00:57,
        // within the patterns the first test checks.
        AppHost.run(Duration.ofSeconds(3));
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        AppHost.run(Duration.ofSeconds(1));
    }

    /**
     * Accuracy is the fix's radius in metres; tests use 10 for a usable fix and 200 for one the
     * service must ignore.
     */
    private void walkTo(double[] latLng, float accuracy) {
        AppHost.giveLocation(latLng[0], latLng[1], accuracy);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        openTour(1);
        tapTrack(0);

        assertEquals(PlaybackState.PLAYING, mService.getPlaybackState());
        assertEquals(0, mService.getCurrentTrackIndex());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.playbackPauseButton).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.playbackPlayButton).getVisibility());
        assertTrue(text(R.id.progressElapsed), text(R.id.progressElapsed).matches("00:0[1-9]"));
        assertTrue(text(R.id.progressRemaining), text(R.id.progressRemaining).matches("-00:5[0-9]"));
        assertTrue(((SeekBar) mActivity.findViewById(R.id.playbackProgressBar)).getProgress() > 0);

        click(R.id.playbackPauseButton);
        // Elapsed time is captured right after pausing and must stay the same through the next
        // three seconds.
        String paused = text(R.id.progressElapsed);
        AppHost.run(Duration.ofSeconds(3));
        assertEquals(PlaybackState.PAUSED, mService.getPlaybackState());
        assertEquals(paused, text(R.id.progressElapsed));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.playbackPlayButton).getVisibility());

        click(R.id.playbackPlayButton);
        assertEquals(PlaybackState.PLAYING, mService.getPlaybackState());

        // Nothing queued after it: forward stops
        click(R.id.playbackForwardButton);
        // Pier walk has a second track, yet forward stops, so forward follows the queue rather
        // than the playlist order.
        assertEquals(PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
        assertNotNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void aWaypointReachedWhileATrackPlaysIsQueuedAndTicked() {
        openTour(1);
        tapTrack(0);
        // PIER[1] is the waypoint of "2. Seafront", reached while track 0 is still playing.
        walkTo(PIER[1], 10);

        // tracksShouldComplete with queueTracks: the playing track goes on, the waypoint's is next
        assertEquals(0, mService.getCurrentTrackIndex());
        // Forward moves to the queued waypoint track, index 1, and its title counts as GPS-played.
        click(R.id.playbackForwardButton);
        assertEquals(1, mService.getCurrentTrackIndex());
        assertEquals(Collections.singletonList("2. Seafront"), mService.getGpsPlayedTrackTitles());

        // and at its end nothing more plays
        AppHost.run(Duration.ofSeconds(AppHost.TRACK_MILLISECONDS / 1000 + 1));
        // Sixty-one seconds outlast the queued track, and with nothing queued after it playback
        // ends.
        assertEquals(PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
    }

    @Test
    public void withQueuingOffAWaypointReachedWhileATrackPlaysIsNotPlayed() {
        openTour(1);
        // queueTracks is turned off on the live configuration before the track starts. The
        // waypoint reached during playback is then dropped, so when track 0 ends nothing follows
        // and nothing is ticked.
        mService.getAppConfiguration().queueTracks = false;
        tapTrack(0);
        walkTo(PIER[1], 10);
        AppHost.run(Duration.ofSeconds(AppHost.TRACK_MILLISECONDS / 1000));

        assertEquals(PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
        assertTrue(mService.getGpsPlayedTrackTitles().isEmpty());
    }

    @Test
    public void inFixedOrderOnlyTheNextWaypointPlays() {
        openTour(0);
        // Set after opening, on the live configuration, so it governs the fixes that follow.
        mService.getAppConfiguration().fixedOrder = true;

        // The third waypoint is reached before the first, out of order, so nothing plays.
        walkTo(OLD_TOWN[2], 10);
        assertEquals(PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());

        walkTo(OLD_TOWN[0], 10);
        assertEquals(0, mService.getCurrentTrackIndex());
        // Waiting past the track's end makes the first row's played tick visible.
        AppHost.run(Duration.ofSeconds(AppHost.TRACK_MILLISECONDS / 1000 + 1));
        View firstRow = ((RecyclerView) mActivity.findViewById(R.id.playlistRecyclerView)).getChildAt(0);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.played).getVisibility());
    }

    @Test
    public void gpsTriggeringStartsOnceTheLocationPermissionIsGranted() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Permissions are denied before launch, so the activity must request them and fixes do
        // nothing until they are granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        openTour(0);
        walkTo(OLD_TOWN[0], 10);
        assertEquals(PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(location, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Robolectric only records the permission request, so the user's grant is delivered here
        // by calling the result method directly.
        mActivity.onRequestPermissionsResult(request.requestCode, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        walkTo(OLD_TOWN[0], 10);
        assertEquals(0, mService.getCurrentTrackIndex());
    }

    @Test
    public void gpsTriggeringGoesOnPastTheHourThatALocationRequestLasts() {
        openTour(0);
        // 56 minutes, plus the fix's eleven seconds, plus 5 more minutes passes the hour since the
        // first request. A fix at the first waypoint still plays only if the request was renewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(56));
        walkTo(new double[]{50.83000, -0.15000}, 10); // no waypoint here: the request is renewed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        walkTo(OLD_TOWN[0], 10);
        assertEquals(0, mService.getCurrentTrackIndex());
    }

    @Test
    public void turningGpsTriggeringOffEndsTheLocationNotice() {
        openTour(0);
        click(R.id.gpsSwitch);
        // Switching GPS triggering off while nothing plays takes the service out of the
        // foreground.
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void anInaccurateLocationPlaysNothing() {
        openTour(0);
        walkTo(OLD_TOWN[0], 200);
        assertEquals(PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
    }

    @Test
    public void resettingTheTourAsksThenClearsTheTicks() {
        openTour(0);
        walkTo(OLD_TOWN[0], 10);
        assertEquals(Collections.singletonList("1. The Clock Tower"), mService.getGpsPlayedTrackTitles());

        click(R.id.resetTourButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the confirmation is open the tick is still there; only the positive button clears
        // it.
        assertEquals(1, mService.getGpsPlayedTrackTitles().size());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(Duration.ofMillis(200));

        assertTrue(mService.getGpsPlayedTrackTitles().isEmpty());
    }

    @Test
    public void ticksSurviveARestartOfTheService() {
        openTour(0);
        walkTo(OLD_TOWN[0], 10);
        walkTo(OLD_TOWN[1], 10);
        // The second waypoint is reached while the first track plays, so it queues behind it. Two
        // sixty-second tracks plus two spare seconds let both finish and be ticked.
        AppHost.run(Duration.ofSeconds(2 * AppHost.TRACK_MILLISECONDS / 1000 + 2));

        // Destroying and recreating the service shows that the selected tour and the ticks are
        // stored, not only held in the old instance.
        mHost.stopService();
        ToursService restarted = mHost.startService();
        assertEquals(0, restarted.getSelectedTourIndex());
        assertEquals(Arrays.asList("1. The Clock Tower", "2. The Lanes"), restarted.getGpsPlayedTrackTitles());
    }
}
