/*
 * Runs the app's tour engine as an Android service. It holds the tour catalogue, the playlist and
 * audio player, and the location feed, and bound screens call its public methods through
 * LocalBinder. onCreate loads the asset configuration, optionally starts the content updater and
 * analytics, builds the tours, location helper and playlist wired to the audio player, and then
 * restores the saved per-tour progress. Location fixes arrive in locationUpdated, which filters
 * them by preference, accuracy, proximity, play history and ordering rules before queueing or
 * replacing tracks. Each change is announced through two local broadcasts, and played-track paths
 * are persisted per tour through UserPreferences.
 */
package uk.co.lanbetro.gpstour.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.Diagnostics.DiagnosticsConfigurator;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.audio.AudioPlayer;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage;
import uk.co.lanbetro.gpstour.location.LocationHelper;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.model.PlaylistManager;
import uk.co.lanbetro.gpstour.model.PlaylistRequest;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.model.TourManager;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.webservice.Updater;

public class ToursService extends Service implements LocationHelper.LocationHelperDelegate, ToursServiceInterface {
    /**
     * Every bind returns this same binder, so all clients in the process reach the same service
     * instance through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    @SuppressWarnings("ConstantConditions")
    private static final Logger LOG = LoggerFactory.getLogger(ToursService.class);
    /**
     * Local broadcast action sent after playback controls act, after state is restored and after a
     * tour is selected, so listeners can refresh their display.
     */
    public static final String UPDATE_INTENT = ToursService.class.getName() + "-update";
    /**
     * Local broadcast action sent when a tour is selected, when a tour is reset or when a GPS fix
     * queues or replaces a track.
     */
    public static final String TOUR_OR_TRACKS_CHANGED_INTENT = ToursService.class.getName() + "-tour_changed";

    /**
     * getService is package-private, so only code in this package can turn the binder back into
     * the service object.
     */
    public class LocalBinder extends Binder {
        ToursService getService() {
            return ToursService.this;
        }
    }

    /**
     * getPlaybackState derives these values from the audio player, and NO_SELECTED_TRACK covers
     * every case where it is neither playing nor paused.
     */
    public enum PlaybackState {NO_SELECTED_TRACK, PLAYING, PAUSED}

    ; // State of audio player

    /**
     * Intent action that onStartCommand recognises; it promotes the service to the foreground only
     * while the persisted GPS trigger preference is on.
     */
    public final static String ACTION_START_FOREGROUND =
            "START_FOREGROUND";
    /**
     * Extra set to true on the notification's intent so that MainActivity opens with the playlist
     * shown.
     */
    public final static String EXTRA_SHOW_PLAYLIST =
            "SHOW_PLAYLIST";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private TourManager mTourManager;       // Manages access to tours assets etc.
    private LocationHelper mLocationHelper; // Receives location updates
    private PlaylistManager mPlaylistManager;
    private AudioPlayer mAudioPlayer;
    private AppConfiguration mAppConfiguration;
    /**
     * Held only in memory, so it reads false again whenever the service is recreated.
     */
    private boolean mAskedUserForLocationAccess;
    private DiagnosticsConfigurator mDiagnosticsConfigurator;

    private Updater mUpdater;

    /**
     * Shared by startForeground and by the cancel in onDestroy, so both act on the same
     * notification.
     */
    private static final int NOTIFY_SERVICE_ID = 1000;
    /**
     * Paths added in order of first play by the request callbacks; saved and reloaded under the
     * selected tour, and cleared by resetTour.
     */
    private List<String> mGpsPlayedTracks;     // List of track paths which have been played via the gps
    /**
     * Index into the selected tour's track list, with -1 meaning nothing yet; fixedOrder only
     * accepts the index one above it.
     */
    private int mLastTrackTriggeredByGps;      // The last track entered due to location
    private boolean mIsMapRotationOn;

    /**
     * A null intent or any other action only returns START_STICKY, so location updates keep
     * running in the background only after ACTION_START_FOREGROUND arrives with the trigger
     * preference on.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_START_FOREGROUND) && isGpsTriggerStateOn()) {
            LOG.info("Starting foreground service notification");
            startForeground(NOTIFY_SERVICE_ID,  getNotification());
            // Connects after the foreground notification is posted, so location work begins while
            // the service already runs in the foreground.
            mLocationHelper.connect();
        }
        // service explicitly started or stopped so make sticky
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.debug("ToursService onDestroy");
        // The location helper is disconnected and the notification is cancelled before saveState,
        // so the selected tour's played tracks are still written before the service goes away.
        mLocationHelper.disconnect();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_SERVICE_ID);

        saveState();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // The order here matters: the tour manager must exist before setupTours and restoreState,
        // and the playlist and player must exist before restoreTourState hands them the played
        // list.
        super.onCreate();

        // Load app api configuration
        mAppConfiguration = AppConfiguration.readFromAssets(this);

        // Configure API
        if (mAppConfiguration.apiApp != null && mAppConfiguration.apiBaseUrl != null && mAppConfiguration.apiKey != null) {
            mUpdater = new Updater(this, mAppConfiguration.apiApp, mAppConfiguration.apiKey, mAppConfiguration.apiBaseUrl, mAppConfiguration);
            mUpdater.checkIfUpdatesAvailable();
        }

        if (mAppConfiguration.flurryAndroid != null) {
            AnalyticsManager.getInstance().getAnalytics().configureFlurry(this, mAppConfiguration.flurryAndroid);
        }

        mTourManager = new TourManager(this);
        setupTours();

        // The service serves as both context and delegate, so fixes come back through
        // locationUpdated; the trigger flag is seeded from the persisted preference.
        mLocationHelper = new LocationHelper(this, this, true);
        mLocationHelper.connect();
        mLocationHelper.setGpsTriggerOn(isGpsTriggerStateOn());

        // The playlist starts empty, and setDelegate links it back to the player that was built
        // around it, so playlist actions reach the audio.
        mPlaylistManager = new PlaylistManager(new ArrayList<>());
        mAudioPlayer = new AudioPlayer(this, mPlaylistManager);
        mPlaylistManager.setDelegate(mAudioPlayer);

        mDiagnosticsConfigurator = new DiagnosticsConfigurator(this);

        // The -1 sentinel is overwritten by restoreState when saved played tracks exist.
        mLastTrackTriggeredByGps = -1; // Start of list which is -1
        restoreState();
        LOG.info("ToursService initialised");
    }

    @SuppressWarnings("NullableProblems")
    private void savePlayedTracks() {
        Tour tour = mTourManager.getSelectedTour();
        if (tour == null) return;
        UserPreferences userPreferences = new UserPreferences(this);
        userPreferences.setGpsPlayedTracks(mGpsPlayedTracks, tour);
    }

    private Notification getNotification() {
        // On Android O and later the notification needs a channel, so the id comes from
        // createNotificationChannel; on older versions it stays an empty string.
        Intent showTaskIntent; // Opens the app with the playlist shown
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        String CONTENT_TEXT = "Your location is being monitored so that audio can be played based on your location. You can turn this off by disabling GPS from within the app.";

        showTaskIntent = new Intent(this, MainActivity.class);
        showTaskIntent.putExtra(EXTRA_SHOW_PLAYLIST, true);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent
        // while refreshing its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The notification is ongoing, so the user cannot swipe it away while location triggering
        // is on; its "Show App" action opens the playlist.
        return new NotificationCompat.Builder(this, channelId)
                .addAction(R.mipmap.ic_launcher, "Show App", contentIntent)
                .setContentTitle("Location audio triggering on")
                .setContentText(CONTENT_TEXT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(CONTENT_TEXT))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_service_on)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelName = "Tour Service";
        NotificationChannel notificationChannel = null;
        if (NM.getNotificationChannels()!=null) {
            for (NotificationChannel cn: NM.getNotificationChannels()) {
                if (cn.getId().equals("gpstour")){
                    notificationChannel = cn;
                    break;
                }
            }
        }
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel("gpstour",
                    notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NM.createNotificationChannel(notificationChannel);
        }
        return notificationChannel.getId();
    }

    public void startLocationUpdates() {
        // Only connects the helper; the GPS trigger flag and the foreground state are left
        // unchanged.
        mLocationHelper.connect();
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Tours
    // --------------------------------------------------------------------------------------------

    public boolean isShouldHideToursTab() {
        // True only when exactly one tour exists.
        return mTourManager.getTourCount() == 1;
    }

    public boolean isShouldShowToursTab() {
        return !mAppConfiguration.toursTabDisable;
    }

    public String[] getTourTitles() {
        return mTourManager.getTourTitles();
    }

    public int getSelectedTourIndex() {
        return mTourManager.getSelectedTourIndex();
    }

    public Tour getTour(int index) {
        return mTourManager.getTour(index);
    }

    /**
     * Playback stops first. saveState runs before the tour switch because it writes
     * mGpsPlayedTracks under the currently selected tour; saving after the switch would store the
     * old tour's progress under the new tour. restoreTourState then loads the new tour's list.
     */
    public void selectTour(int index) {
        LOG.info("Tour " + index + " selected");
        mPlaylistManager.stop();

        saveState();
        mTourManager.selectTour(index);
        restoreTourState();

        LocalBroadcastManager localNotificationCenter = LocalBroadcastManager.getInstance(this);
        localNotificationCenter.sendBroadcast(new Intent(TOUR_OR_TRACKS_CHANGED_INTENT));

        broadcastUpdate();
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Tracks
    // --------------------------------------------------------------------------------------------

    public List<String> getGpsPlayedTrackTitles() {
        // Maps the stored played paths to titles; isCurrentTourCompleted compares the size of this
        // result with the waypoint count.
        return mTourManager.getTrackTitlesForPaths(mGpsPlayedTracks);
    }

    @Nullable
    public AudioWaypoint getTrack(int index) {
        // Returns null without a selected tour; otherwise index must lie within the tour's
        // waypoints array.
        Tour tour = mTourManager.getSelectedTour();
        if (tour == null) return null;
        return tour.waypoints[index];
    }

    public String[] getTrackTitles() {
        return mTourManager.getTrackTitles();
    }

    public int getCurrentTrackIndex() {
        // Returns -1 when the playlist has no current file.
        String path = mPlaylistManager.getCurrentTrackFilename();
        if (path == null) return -1;
        return mTourManager.trackIndexWithPath(path);
    }

    public PlaybackState getPlaybackState() {
        // Playing is checked before paused, so if the player reported both, PLAYING would win.
        if (mAudioPlayer.isPlaying()) return PlaybackState.PLAYING;
        else if (mAudioPlayer.isPaused()) return PlaybackState.PAUSED;
        else return PlaybackState.NO_SELECTED_TRACK;
    }

    public String getPlaybackTimeElapsed() {
        int elapsedSeconds = mAudioPlayer.getTimeElapsed();
        return formatSeconds(elapsedSeconds, false);
    }

    public String getPlaybackTimeRemaining() {
        int remainingSeconds = mAudioPlayer.getTimeRemaining();
        return formatSeconds(remainingSeconds, true);
    }

    private String formatSeconds(int totalSeconds, boolean isRemaining) {
        // Worked example: 125 seconds gives minutes 2.0 and seconds 5, formatted as "02:05", or as
        // "-02:05" for remaining time. Locale.UK keeps the digits ASCII, and minutes above 99
        // simply print wider.
        float minutes = (float)Math.floor(totalSeconds / 60.0);
        int seconds = (int)Math.floor(totalSeconds - minutes * 60.0);
        return String.format(Locale.UK, "%s%02.0f:%02d", isRemaining ? "-" : "", minutes, seconds);
    }

    public int getPlaybackProgress() {
        return mAudioPlayer.getPlaybackProgress();
    }

    public void playbackRewind() {
        mPlaylistManager.rewind();
        broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().rewindTapped();
    }

    public void playbackPause() {
        mPlaylistManager.pause();
        broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().pauseTapped();
    }

    public void playbackResume() {
        mPlaylistManager.resume();
        broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().playTapped();
    }

    public void updatePlaybackPosition(float normalisedPosition, boolean userInitiated) {
        // Don't let position slider go to the end
        if (normalisedPosition < 1.0f) {
            mPlaylistManager.updatePosition(normalisedPosition, userInitiated);
            broadcastUpdate();
        }
    }

    public void playbackStop() {
        mPlaylistManager.stop();
        broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().stopTapped();
    }

    public void playbackAdvance() {
        mPlaylistManager.advance();
        broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().forwardTapped();
    }

    public void selectTrackAtIndex(int index) {
        // Ignored when no tour is selected, and the first path for the index identifies the track.
        if (mTourManager.getSelectedTourIndex() == -1) return;

        String path = mTourManager.getTrackPaths(index, true).get(0);
        String currentPath = mPlaylistManager.getCurrentTrackFilename();
        if (currentPath != null && currentPath.equals(path)) return; // Ignore clicks on currently playing track

        // Marked as not GPS-played, so its callback records the path only when
        // userPlayModifiesOrder is set.
        PlaylistRequest request = requestForTrackPath(path, false);
        // With nothing loaded the request goes to the front of the queue; otherwise it replaces
        // the track that is playing or paused.
        if (getPlaybackState() == PlaybackState.NO_SELECTED_TRACK) {
            mPlaylistManager.addAtStartOfQueue(request, true);
        } else {
            mPlaylistManager.replaceCurrentTrack(request, true);
        }
        broadcastUpdate();

        String title = Localiser.INSTANCE.translate(mTourManager.getTrackTitles()[index]);
        AnalyticsManager.getInstance().getAnalytics().trackPlayedManually(title);

        // Only ever moves forward, so under fixedOrder the next GPS trigger must follow the manual
        // choice; for example, after the last trigger at 2 a manual play of 5 means only index 6
        // can trigger next.
        if (mAppConfiguration.userPlayModifiesOrder && index > mLastTrackTriggeredByGps) {
            mLastTrackTriggeredByGps = index;
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Map
    // --------------------------------------------------------------------------------------------

    @Nullable
    public List<LatLng> getCurrentTourMapTrack() {
        // The map getters return null, or -1 for the colour, when no tour is selected.
        if (mTourManager.getSelectedTourIndex() == -1) return null;
        return mTourManager.getCurrentGpxTrack();
    }

    public int getCurrentTourTrackColor() {
        if (mTourManager.getSelectedTourIndex() == -1) return -1;
        return mAppConfiguration.getTrackColor();
    }

    @Nullable
    public List<MapWaypoint> getCurrentTourMapGpxWaypoints() {
        if (mTourManager.getSelectedTourIndex() == -1) return null;
        return mTourManager.getCurrentGpxWaypoints();
    }

    public List<MapWaypoint> getCurrentTourMapJsonWaypoints() {
        //noinspection ConstantConditions
        if (mTourManager.getSelectedTourIndex() == -1) return null;
        return mTourManager.getCurrentJsonWaypoints(mAppConfiguration);
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    public String getPlayingWaypointTitle() {
        // Returns null unless the player is playing or paused; the title comes from the path the
        // player is using.
        if (mTourManager.getSelectedTourIndex() == -1) return null;
        if (!mAudioPlayer.isPlaying() && !mAudioPlayer.isPaused()) return null;

        return mTourManager.getWaypointTitleWithAudio(mAudioPlayer.getCurrentTrackPath());
    }

    @SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
    @Nullable
    public String getNextToPlayWaypointTitle() {
        // If nothing has triggered yet, the first track title is returned, which needs at least
        // one track. Otherwise the first path of the last triggered index is used to look up the
        // next waypoint with audio, so a last trigger at 3 asks for the waypoint after track 3.
        if (mTourManager.getSelectedTourIndex() == -1) return null;

        String path, title = null;
        if (mLastTrackTriggeredByGps == -1) { // Nothing triggered yet so the first track is next
            return mTourManager.getTrackTitles()[0];
        }
        else {
            List<String> paths = mTourManager.getTrackPaths(mLastTrackTriggeredByGps, true);
            if (paths.size() == 0) return null;
            path = paths.get(0);
        }

        title = mTourManager.getNextWaypointTitleAfterWithAudio(path);
        return title;
    }

    public boolean isShowJsonWaypoints() {
        return mAppConfiguration.showJsonWaypoints;
    }

    public boolean isShowGpxWaypoints() {
        return mAppConfiguration.showGpxWaypoints;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Location
    // --------------------------------------------------------------------------------------------

    public boolean isGpsTriggerStateOn() {
        // Reads the persisted preference on each call rather than caching it, so locationUpdated
        // always sees the current setting.
        UserPreferences userPreferences = new UserPreferences(this);
        return userPreferences.getGps();
    }

    public void setGpsTriggerState(boolean on) {
        // The preference is persisted before it is applied, so onStartCommand and locationUpdated
        // agree with the new state.
        UserPreferences userPreferences = new UserPreferences(this);
        userPreferences.setGps(on);
        setLocationUpdates(on);
    }

    private void setLocationUpdates(boolean updating) {
        // Turning on posts the foreground notification and requests updates; turning off pauses
        // the helper and removes the notification through stopForeground(true).
        mLocationHelper.setGpsTriggerOn(updating);
        if (updating) {
            startForeground(NOTIFY_SERVICE_ID, getNotification());
            mLocationHelper.requestLocationUpdates();
        }
        else {
            mLocationHelper.pause();
            stopForeground(true);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void resetTour() {
        // Does nothing without a selected tour. Otherwise it clears the queue, the last-played
        // memory, the trigger index and the played list, and persists the empty list so that GPS
        // can trigger every track again.
        Tour tour = mTourManager.getSelectedTour();
        if (tour == null) return;
        mPlaylistManager.clearQueue();
        mPlaylistManager.forgetLastTrackPlayed();

        mLastTrackTriggeredByGps = -1; // Start of list which is -1

        mGpsPlayedTracks = new ArrayList<>();
        UserPreferences userPreferences = new UserPreferences(this);
        userPreferences.setGpsPlayedTracks(mGpsPlayedTracks, tour);

        AnalyticsManager.getInstance().getAnalytics().resetTour();

        // Sends only the tour-changed broadcast; UPDATE_INTENT is not sent here.
        LocalBroadcastManager localNotificationCenter = LocalBroadcastManager.getInstance(this);
        localNotificationCenter.sendBroadcast(new Intent(TOUR_OR_TRACKS_CHANGED_INTENT));
    }

    public int getDesiredLocationAccuracy() {
        return mAppConfiguration.locationAccuracy;
    }

    public boolean isShouldShowMapButton() {
        return mAppConfiguration.showMap;
    }

    public boolean isShouldShowUserLocationOnMap() {
        return mAppConfiguration.showUserLatLong;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Info
    // --------------------------------------------------------------------------------------------

    public boolean isShouldShowInfoTab() {
        return mAppConfiguration.showInfoTab;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Settings
    // --------------------------------------------------------------------------------------------

    public boolean isHardwareGPSAvailable() {
        return mLocationHelper.isHardwareGPSAvailable();
    }

    public boolean isDeniedPermissionToEnableGPS() {
        return mLocationHelper.isDeniedAccessToEnableGPS();
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Common
    // --------------------------------------------------------------------------------------------

    public int getBackgroundColor() {
        String color = mAppConfiguration.backgroundColor;
        // A missing "#" is added, so both "FF0000" and "#FF0000" parse; Color.parseColor throws
        // IllegalArgumentException for text it cannot read.
        if (!color.startsWith("#")) color = "#" + color;
        return Color.parseColor(color);
    }

    public void setAskedUserForLocationAccess() {
        mAskedUserForLocationAccess = true;
    }

    public boolean isAskedUserForLocationAccess() {
        return mAskedUserForLocationAccess;
    }

    public boolean isDiagnosticsEnabled() {
        return mAppConfiguration.debug;
    }

    public File[] getDiagnosticsFiles() {
        return mDiagnosticsConfigurator.getLogFiles();
    }

    public boolean isUpdatesDetected() {
        // Reading the flag also clears it, so a second call returns false until the updater sets
        // it again.
        if (mUpdater == null) return false;
        boolean detected = mUpdater.getUpdatesDetected();
        mUpdater.setUpdatesDetected(false);
        return detected;
    }

    public void saveState() {
        // The tour manager's state is saved first, then the played tracks of whichever tour is
        // selected.
        mTourManager.saveState(this);
        savePlayedTracks();
    }

    public void restoreState() {
        // The selected tour must be restored before restoreTourState, which reads the played list
        // keyed by that tour.
        mTourManager.restoreState(this);
        restoreTourState();
        broadcastUpdate();
    }

    private void restoreTourState() {
        // Loads the selected tour's played paths, shares them with the playlist, and sets
        // mLastTrackTriggeredByGps to the highest index among them; for example, paths at indexes
        // 0, 3 and 1 give 3.
        UserPreferences userPreferences = new UserPreferences(this);
        mGpsPlayedTracks = userPreferences.getGpsPlayedTracks(mTourManager.getSelectedTour());
        mPlaylistManager.setPlayedTracks(mGpsPlayedTracks);

        mLastTrackTriggeredByGps = -1; // Start of list which is -1
        for (String trackPath : mGpsPlayedTracks) {
            int index = mTourManager.trackIndexWithPath(trackPath);
            if (index > mLastTrackTriggeredByGps) {
                mLastTrackTriggeredByGps = index;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Internal methods
    // --------------------------------------------------------------------------------------------

    private void broadcastUpdate() {
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        Intent intent = new Intent(UPDATE_INTENT);
        LocalBroadcastManager localNotificationCenter = LocalBroadcastManager.getInstance(this);
        localNotificationCenter.sendBroadcast(intent);
    }

    private PlaylistRequest requestForTrackPath(final String trackPath, final boolean playedViaGps) {
        // The playlist runs this callback for the request. A path is recorded at most once, and
        // only for GPS plays or when userPlayModifiesOrder is set. Once every waypoint has been
        // recorded, the location helper disconnects and stops further triggering.
        return new PlaylistRequest(trackPath, new Function0<Void>() {
            @Override
            public Void invoke() {
                if (playedViaGps || mAppConfiguration.userPlayModifiesOrder) {
                    if (! mGpsPlayedTracks.contains(trackPath)) {
                        mGpsPlayedTracks.add(trackPath);
                    }
                    if (isCurrentTourCompleted()) {
                        mLocationHelper.disconnect();
                    }
                }
                return null;
            }
        });
    }

    // LocationHelperDelegate
    public boolean locationUpdated(Location location) {
        // Returns false only when the trigger preference is off or the fix is too imprecise; every
        // other path, including a rejected waypoint, returns true.
        if (! isGpsTriggerStateOn()) {
            LOG.info("GPS trigger state off");
            return false;
        }

        // Location accuracy is a radius in metres, so a larger value is worse; for example, 25
        // against a limit of 20 is rejected.
        if (location.getAccuracy() > mAppConfiguration.locationAccuracy) {
            LOG.info("Location update accuracy insufficient: " + location.getAccuracy());
            return false;
        }

        // -1 means no track lies within triggerDistance of the fix.
        int index = mTourManager.trackIndexNearTo(location, mAppConfiguration.triggerDistance);
        if (index != -1) {
            LOG.info("Waypoint " + index + " matched");
            int currentIndex = mTourManager.trackIndexWithPath(mPlaylistManager.getCurrentTrackFilename());
            if (index == currentIndex) {
                LOG.info("Waypoint already playing");
                return true;
            }
            String path = mTourManager.getTrackPaths(index, true).get(0);
            String title = Localiser.INSTANCE.translate(mTourManager.getTrackTitles()[index]);
            // A track that was already played or is already queued never triggers again until
            // resetTour clears the list.
            if (mGpsPlayedTracks.contains(path) || mPlaylistManager.isTrackInQueue(path)) {
                LOG.info("Waypoint already triggered via GPS");
                return true;
            }
            if (mAppConfiguration.fixedOrder) {
                // If fixedOrder then we can only play the next in the sequence
                if (index != mLastTrackTriggeredByGps + 1) {
                    LOG.info("GPS: " + index + " not last one triggered so can't play it");
                    return true;
                }
            }

            // When tracks must finish and something is loaded, the track is appended if queueing
            // is on and dropped if it is off; otherwise the whole queue is replaced by this one
            // track.
            if (mAppConfiguration.tracksShouldComplete && getPlaybackState() != PlaybackState.NO_SELECTED_TRACK) {
                if (mAppConfiguration.queueTracks) {
                    mPlaylistManager.addAtEndOfQueue(requestForTrackPath(path, true), false);
                    AnalyticsManager.getInstance().getAnalytics().trackPlayedByGps(title);
                    LOG.info("GPS: " + index + " adding at end of queue");
                }
                else { // If tracks shouldn't be queued then should consider it not triggered
                    LOG.info("GPS: " + index + " tracks should complete but queuing turned off");
                    return true;
                }
            }
            else {
                LOG.info("GPS: " + index + " replacing queue");
                List<PlaylistRequest> requests = new ArrayList<>();
                requests.add(requestForTrackPath(path, true));
                mPlaylistManager.replaceQueueWith(requests, false);
                AnalyticsManager.getInstance().getAnalytics().trackPlayedByGps(title);
            }

            // Only moves forward, so triggering an earlier track, when ordering allows it, does
            // not lower the index.
            if (index > mLastTrackTriggeredByGps) {
                mLastTrackTriggeredByGps = index;
            }

            LocalBroadcastManager localNotificationCenter = LocalBroadcastManager.getInstance(this);
            localNotificationCenter.sendBroadcast(new Intent(TOUR_OR_TRACKS_CHANGED_INTENT));
        }
        else {
            LOG.info("No waypoint matched current location");
        }
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isCurrentTourCompleted() {
        // With no tour selected the tour counts as completed; otherwise, for example, 8 played
        // titles against 8 waypoints counts as completed.
        int index = getSelectedTourIndex();
        if (index == -1) return true;
        Tour tour = getTour(index);
        return getGpsPlayedTrackTitles().size() == tour.waypoints.length;
    }

    public boolean updateContent() {
        // The detected flag is cleared even when no download can start. The method returns false
        // when there is no updater or no current language.
        if (mUpdater != null) mUpdater.setUpdatesDetected(false);
        TranslationLanguage language = Localiser.INSTANCE.getCurrentTranslationLanguage();
        if (mUpdater != null && language != null) {
            mUpdater.download(language);
            return true;
        } else {
            return false;
        }
    }

    public void setupTours() {
        // Called from onCreate before the location helper and playlist exist.
        mTourManager.updateTours(this);
    }

    public boolean isMapRotationAvailable() {
        return mAppConfiguration.autoMapRotationAvailable;
    }

    public boolean isMapRotationOn() {
        UserPreferences userPreferences = new UserPreferences(this);
        // The stored preference, with the configured default as fallback, is ANDed with
        // availability, so a configuration without rotation always yields false.
        return userPreferences.getIsMapRotationEnabled(mAppConfiguration.autoMapRotationDefaultEnabled) && isMapRotationAvailable();
    }

    public void setMapRotationOn(boolean rotationOn) {
        UserPreferences userPreferences  = new UserPreferences(this);
        // Stores the preference only; isMapRotationOn still gates it by availability.
        userPreferences.setMapRotationEnabled(rotationOn);
    }

    public AppConfiguration getAppConfiguration() {
        return mAppConfiguration;
    }

    /**
     * Nothing needs to happen on connection, because onCreate and setLocationUpdates drive the
     * location helper directly.
     */
    @Override
    public void onLocationHelperConnected() {}
}
