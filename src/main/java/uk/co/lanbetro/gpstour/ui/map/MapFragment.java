/*
 * Shows the selected tour on a Google map: a coloured polyline for the track, optional waypoint
 * markers from the tour JSON and from GPX, and the user's position as either a custom marker or
 * the map's own location layer. tourChanged draws the tour only after the map has loaded, the
 * tours service is available and a tour is selected. It redraws only when the selected tour index
 * changes. Location fixes from LocationHelper and bearing updates from BearingHelper move the user
 * marker and, when rotation is on, re-centre and rotate the camera. Tapping a marker's info window
 * opens that waypoint's transcript or gallery screen, and a local broadcast refreshes the title of
 * the playing waypoint.
 */
package uk.co.lanbetro.gpstour.ui.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.location.BearingHelper;
import uk.co.lanbetro.gpstour.location.Demo;
import uk.co.lanbetro.gpstour.location.LocationHelper;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.ImageUtils;
import uk.co.lanbetro.gpstour.ui.base.BaseActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment;

/**
 * Receives location fixes as the LocationHelper delegate; the helper is connected in onResume and
 * disconnected in onPause.
 */
public class MapFragment extends BaseFragment implements LocationHelper.LocationHelperDelegate {

    /**
     * Null until getMapAsync delivers the map; callers that can run earlier check it, or check
     * mMapLoaded, before touching it.
     */
    private GoogleMap mMap;

    private LocationHelper mLocationHelper;
    private Demo mDemo;
    private TextView mUserLocation;
    /**
     * Collects every track point and waypoint position drawn for the current tour; tourChanged
     * starts it empty on each redraw and zoomMap reads it.
     */
    private LatLngBounds.Builder mLatLngBounds;
    /**
     * Set once the map has loaded; tourChanged and locationUpdated do nothing before then.
     */
    private boolean mMapLoaded;
    /**
     * Index of the tour last drawn, so tourChanged skips redrawing the same tour.
     */
    private int mLastSelectedTour;
    private TextView mCurrentTrackTitle;
    /**
     * Size in pixels of the last text-labelled pin built in addWaypoints, 0 if there is none;
     * zoomMap uses the height as camera padding.
     */
    private int mPinWidth, mPinHeight;
    /**
     * True when the app configuration asks for the map's built-in location layer instead of the
     * custom user marker.
     */
    private boolean mGoogleMapsUserIndicator;
    /**
     * Custom user-position marker, created on the first fix and moved afterwards; dropped when the
     * map is cleared or the built-in location layer takes over.
     */
    private Marker mUserMarker;
    private ImageButton mToggleAutoRotate;
    /**
     * Created in onResume and stopped and nulled in onPause, so a bearing is applied only while
     * the fragment is resumed.
     */
    private BearingHelper mBearingHelper;
    private ImageButton mExitMap;
    private ImageView mLocationAccuracyAlert;

    /**
     * Fragment
     */

    @Override
    public int getContentLayout() {
        return R.layout.fragment_map;
    }

    @Override
    public void setupContentLayout(View view) {
        // tourChanged returns early for index -1, so this value never matches a selected tour and
        // the first valid tour is always drawn.
        mLastSelectedTour = -1;

        mCurrentTrackTitle = view.findViewById(R.id.currentPlace);

        mExitMap = view.findViewById(R.id.exitMap);
        // On tablets the exit button finishes the hosting activity; on other devices it is hidden.
        if (((BaseActivity) getActivity()).isTablet()) {
            mExitMap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        }
        else {
            mExitMap.setVisibility(View.GONE);
        }

        mToggleAutoRotate = view.findViewById(R.id.toggleMapAutoRotate);
        mToggleAutoRotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleAutoRotate();
            }
        });
        SupportMapFragment mapFragment =  (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // The map arrives asynchronously; listeners are attached here, and the first draw waits
        // for the load callback because tourChanged returns while mMapLoaded is false.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mMapLoaded = true;
                        // Draws the tour now if the service and a selected tour are already
                        // available; otherwise a later call from whenEverythingIsReady or
                        // onHiddenChanged does it.
                        tourChanged();
                    }
                });


                mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose(Marker marker) {
                        // Closing a marker's info window animates the camera back to the bounds of
                        // the whole tour.
                        zoomMap(true);
                    }
                });

                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Waypoint markers carry their index as an Integer tag; the user marker
                        // has no tag and is ignored.
                        Object tag = marker.getTag();
                        if (tag instanceof Integer) {
                            int waypointIndex = (Integer) tag;
                            showWaypointPlace(waypointIndex);
                        }
                    }
                });
            }
        });

        mUserLocation = view.findViewById(R.id.latLongDisplay);

        mLocationAccuracyAlert = view.findViewById(R.id.locationAccuracyAlert);
        mLocationAccuracyAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationAccuracyInfo();
            }
        });

        mLocationHelper = new LocationHelper(getContext(), this, false);

    }

    @Override
    public void oneTimeSetup() {
        // Either hides the coordinate readout when the service turns it off, or shows a
        // placeholder until the first fix.
        if (!getService().isShouldShowUserLocationOnMap()) {
            mUserLocation.setVisibility(View.GONE);
        }
        else {
            mUserLocation.setText("Getting location...");
        }
    }

    @Override
    public void whenEverythingIsReady(ToursServiceInterface toursService) {
        // The map may still be loading; tourChanged also waits for mMapLoaded.
        if (mMap != null) {
            tourChanged();
        }

        updateCurrentAndNextTrackTitles();

        // The flag stays set, so each later location update calls enableGoogleUserLocation again;
        // this covers the case where the map was still null at this point.
        if (toursService.getAppConfiguration().googleMapsUserIndicator) {
            mGoogleMapsUserIndicator = true;
            enableGoogleUserLocation();
        }

        // When rotation is unavailable the button is hidden; otherwise its icon shows the stored
        // setting, which also pops a toast.
        if (!toursService.isMapRotationAvailable()) {
            mToggleAutoRotate.setVisibility(View.GONE);
        }
        else {
            updateMapAutoRotateButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is recreated if missing before connect, which onPause pairs with disconnect.
        if (mLocationHelper == null) {
            mLocationHelper = new LocationHelper(getContext(), this, false);
        }
        mLocationHelper.connect();


        Context context = getContext();
        if (context != null) {
            // A new BearingHelper is made on every resume; each bearing change re-centres the map
            // on the last location known to the LocationHelper.
            mBearingHelper = new BearingHelper();
            mBearingHelper.start(context, new BearingHelper.Listener() {
                @Override
                public void bearingUpdated() {
                    MapFragment.this.centreAndRotateMap(mLocationHelper.lastLocation());
                }
            });
        }

        // Registered here and unregistered in onPause, so title refreshes from the service arrive
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateTrackBroadcastReceiver, new IntentFilter(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateTrackBroadcastReceiver);
        mLocationHelper.disconnect();
        // Stopping and nulling the demo and the bearing helper ends their updates;
        // centreAndRotateMap then applies no bearing until the next resume.
        if (mDemo != null) {
            mDemo.stop();
            mDemo = null;
        }

        if (mBearingHelper != null) {
            mBearingHelper.stop();
            mBearingHelper = null;
        }

        super.onPause();
    }

    private void showLocationAccuracyInfo() {

        String message;

        // Picks the most specific explanation: permission refusal first, then missing GPS
        // hardware, otherwise still waiting for an accurate fix.
        if (getService().isDeniedPermissionToEnableGPS()) {
            message = "You have denied this app the ability to enable GPS. GPS is required for this app to work properly.";
        }
        else if (!getService().isHardwareGPSAvailable()) {
            message = "This app does not have access to GPS. It may be that your device doesn't have a GPS receiver. GPS is required for this app to work properly.";
        }
        else {
            message = "This app is waiting on an accurate location from the GPS receiver. If this is taking more than a few minutes check your device settings.";
        }

        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();

    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, redraws if the tour changed while the fragment was hidden and
        // refreshes the playing title.
        if (!hidden) {
            if (mMap != null) {
                tourChanged();
            }

            updateCurrentAndNextTrackTitles();
        }
    }

    /**
     * Private methods
     */

    private void tourChanged() {

        // Each guard can fail on an early call, and a later caller (map load, service ready or
        // unhide) retries. For example, if the selected index is 2 and mLastSelectedTour is 2,
        // nothing happens; selecting 3 redraws.
        if (getService() == null) {
            return;
        }

        if (mMapLoaded == false) {
            return;
        }

        if (getService().getSelectedTourIndex() == -1) {
            return;
        }

        if (mLastSelectedTour == getService().getSelectedTourIndex()) {
            return;
        }

        mLastSelectedTour = getService().getSelectedTourIndex();

        // Clearing removes every marker, including the user marker, so its reference is dropped
        // and locationUpdated recreates it; the bounds restart empty so only this tour is framed.
        mMap.clear();
        mUserMarker = null;
        mLatLngBounds = new LatLngBounds.Builder();

        // The track and the waypoints each add their positions to the bounds before zoomMap frames
        // them without animation.
        addTrack();

        if (getService().isShowJsonWaypoints()) {
            addWaypointsFromTourJson();
        }

        if (getService().isShowGpxWaypoints()) {
            addWaypointsFromGpx();
        }

        zoomMap(false);
    }

    private void startDemo() {
        // Reuses an existing demo and gives it the current tour's track before starting.
        if (mDemo == null) {
            mDemo = new Demo(getContext());
        }
        mDemo.setTrack(getService().getCurrentTourMapTrack());
        mDemo.start();
    }

    private void addTrack() {
        List<LatLng> track = getService().getCurrentTourMapTrack();

        // A tour without a track draws no line and adds nothing to the bounds.
        if (track == null) {
            return;
        }

        PolylineOptions options = new PolylineOptions();
        options.color(getService().getCurrentTourTrackColor());
        for (LatLng position : track) {
            options.add(position);
            mLatLngBounds.include(position);
        }
        mMap.addPolyline(options);
    }

    private void addWaypointsFromTourJson() {
        List<MapWaypoint> waypoints = getService().getCurrentTourMapJsonWaypoints();
        addWaypoints(waypoints);
    }

    private void addWaypointsFromGpx() {
        List<MapWaypoint> waypoints = getService().getCurrentTourMapGpxWaypoints();
        addWaypoints(waypoints);
    }

    private void addWaypoints(List<MapWaypoint> waypoints) {

        // The pin size resets for each list, so after both the JSON and GPX lists are added it
        // holds the last labelled pin of the later list, or 0.
        mPinWidth = 0;
        mPinHeight = 0;
        // The tag is the position within this list and restarts at 0 for each list;
        // showWaypointPlace uses it as an index into the selected tour's waypoints array.
        int waypointIndex = 0;
        for (MapWaypoint waypoint: waypoints) {
            MarkerOptions options = new MarkerOptions();
            options.position(waypoint.getLatLng());
            String iconPath = ImageUtils.deviceDependentImageName(getContext(), waypoint.getMarkerImageName(), "png");
            BitmapDescriptor bitmapDescriptor = null;
            // Pins without text use the asset image as it is; labelled pins are redrawn with their
            // text by MapPinCreator.
            if (waypoint.getText() == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromAsset(iconPath);
            }
            else {
                MapPinCreator creator = new MapPinCreator(getContext(), iconPath, waypoint.getText(), waypoint.getTextRect(), waypoint.getTextSize(), waypoint.getTextColor());
                bitmapDescriptor = creator.generateBitmapDescriptor();
                mPinWidth = creator.getWidth();
                mPinHeight = creator.getHeight();
            }

            options.icon(bitmapDescriptor);
            options.title(Localiser.INSTANCE.translate(waypoint.getTitle()));
            Marker pin = mMap.addMarker(options);
            pin.setTag(waypointIndex);

            mLatLngBounds.include(waypoint.getLatLng());

            waypointIndex++;
        }
    }


    private void zoomMap(boolean animate) {
        CameraUpdate bounds;
        try {
            // The padding is the labelled pin height in pixels, or 0 if there were none. build
            // throws IllegalStateException when no position was included, for example for a tour
            // with no track and no waypoints shown.
            bounds = CameraUpdateFactory.newLatLngBounds(mLatLngBounds.build(), mPinHeight);
        }
        catch (IllegalStateException e) {
            // Nothing was added to the map to zoom to
            return;
        }
        if (animate) {
            mMap.animateCamera(bounds);
        }
        else {
            mMap.moveCamera(bounds);
        }
    }


    /**
     * Turns on the map's own location layer when fine or coarse location permission is granted,
     * and removes any custom user marker whether or not permission was granted.
     */
    @SuppressLint("MissingPermission")
    private void enableGoogleUserLocation() {

        Context context = getContext();

        if (mMap == null || context == null) {
            return;
        }

        boolean hasPermissionFineLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissionCoarseLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (hasPermissionFineLocation || hasPermissionCoarseLocation) {
            mMap.setMyLocationEnabled(true);
        }

        if (mUserMarker != null) {
            mUserMarker.remove();
            mUserMarker = null;
        }

    }

    public boolean locationUpdated(Location location) {
        // Returns true on every path, including fixes that are ignored because they arrive before
        // the map loads or the service is bound.
        if (location == null || mMapLoaded == false || getService() == null) {
            return true;
        }

        // For example, an accuracy of 25 against a desired value of 10 shows the alert icon, and 8
        // hides it.
        if (location.getAccuracy() > getService().getDesiredLocationAccuracy()) {
            mLocationAccuracyAlert.setVisibility(View.VISIBLE);
        }
        else {
            mLocationAccuracyAlert.setVisibility(View.GONE);
        }

        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

        if (mGoogleMapsUserIndicator) {
            enableGoogleUserLocation();
        }
        else {
            // The custom marker is centred on the fix, and its z-index of 1 draws it above the
            // tour pins.
            if (mUserMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(position);
                options.icon(BitmapDescriptorFactory.fromAsset(ImageUtils.deviceDependentImageName(getContext(), "user", "png")));
                options.anchor(0.5f, 0.5f);
                options.zIndex(1.0f);
                mUserMarker = mMap.addMarker(options);
            }
            else {
                mUserMarker.setPosition(position);
            }
        }
        updateCurrentAndNextTrackTitles();
        updateUserLocation(location);
        centreAndRotateMap(location);
        return true;
    }

    /**
     * Once connected, the last known location re-centres the map if rotation is on.
     */
    public void onLocationHelperConnected() {
        centreAndRotateMap(mLocationHelper.lastLocation());
    }

    private void updateCurrentAndNextTrackTitles() {

        if (getService() == null) {
            return;
        }

        // Shows the translated title of the playing waypoint, or a localised no-track message when
        // nothing is playing.
        String titleText = getService().getPlayingWaypointTitle();

        if (titleText != null) {
            mCurrentTrackTitle.setText(Localiser.INSTANCE.translate(titleText));
        }
        else {
            mCurrentTrackTitle.setText(Localiser.INSTANCE.stringForIdentifier("App.NoTrackPlaying"));
        }
    }

    private void updateUserLocation(Location location) {

        if (location == null) {
            mUserLocation.setText(Localiser.INSTANCE.stringForIdentifier("App.GpsNoLocation"));
        }
        else {
            // Uses six decimal places; for example, 51.5 and -0.12 become "51.500000, -0.120000".
            mUserLocation.setText(String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        }
    }

    void showWaypointPlace(int waypointIndex) {

        ToursServiceInterface service = getService();
        if (service == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Each guard returns silently, so a tap during teardown or with no tour selected opens
        // nothing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        int selectedTour = service.getSelectedTourIndex();
        if (selectedTour == -1) {
            return;
        }

        AudioWaypoint waypoint = service.getTour(selectedTour).waypoints[waypointIndex];
        // A non-empty transcript opens the content screen, which also receives the gallery.
        // Otherwise a non-empty gallery opens at its first image, and with neither the tap does
        // nothing. Each path logs an analytics view first.
        if (waypoint.transcript != null && waypoint.transcript.size() > 0) {
            AnalyticsManager.getInstance().getAnalytics().transcriptView(Localiser.INSTANCE.translate(waypoint.name));
            Intent intent = new Intent(context, ContentActivity.class);
            intent.putExtras(ContentFragment.Companion.createBundle(waypoint.transcript, waypoint.gallery, waypoint.name, null));
            startActivity(intent);
        }
        else if (waypoint.gallery != null && waypoint.gallery.size() > 0) {
            AnalyticsManager.getInstance().getAnalytics().galleryView(Localiser.INSTANCE.translate(waypoint.name));
            Intent intent = new Intent(context, GalleryActivity.class);
            intent.putExtras(GalleryFragment.Companion.createBundle(waypoint.gallery, 0));
            startActivity(intent);
        }
    }

    private void updateMapAutoRotateButton() {
        ToursServiceInterface service = getService();
        if (service == null) {
            return;
        }
        String message;
        // Every call also shows a toast with the current state, both during setup and on each
        // toggle.
        if (service.isMapRotationOn()) {
            mToggleAutoRotate.setImageResource(R.drawable.map_auto_rotate_on);
            message = Localiser.INSTANCE.stringForIdentifier("App.MapAutoRotateOn");
        }
        else {
            mToggleAutoRotate.setImageResource(R.drawable.map_auto_rotate_off);
            message = Localiser.INSTANCE.stringForIdentifier("App.MapAutoRotateOff");
        }

        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    public void toggleAutoRotate()
    { 
        ToursServiceInterface service = getService();
        if (service == null) {
            return;
        }
        // The flipped setting is stored in the service, and the camera then follows it: when on,
        // it is re-centred and rotated at the current zoom; when off, it turns back to north.
        service.setMapRotationOn(!service.isMapRotationOn());
        updateMapAutoRotateButton();
        if (service.isMapRotationOn()) {
            centreAndRotateMap(mLocationHelper.lastLocation());
        }
        else {
            resetMapRotation();
        }

        // Warns after a toggle in either direction when the bearing helper reports low accuracy;
        // nothing is shown while paused, because the helper is null then.
        if (mBearingHelper != null && !mBearingHelper.isAccurate()) {
            Context context = getContext();
            if (context != null) {
                new AlertDialog.Builder(context)
                        .setTitle(Localiser.INSTANCE.stringForIdentifier("App.MapAccuracyIssueTitle"))
                        .setMessage(Localiser.INSTANCE.stringForIdentifier("App.MapAccuracyIssueBody"))
                        .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                        .show();
            }
        }
    }

    public void centreAndRotateMap(Location location) {

        ToursServiceInterface service = getService();
        if (service == null) {
            return;
        }

        // Acts only with rotation on; the user's fix becomes the camera target at the current
        // zoom.
        if (service.isMapRotationOn() == false) {
            return;
        }

        if (location == null) {
            return;
        }

        // bearing updates can arrive before the map is ready
        if (mMap == null) {
            return;
        }

        CameraPosition.Builder builder = CameraPosition.builder().zoom(mMap.getCameraPosition().zoom);
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        builder.target(position);

        // A bearing is applied only while a bearing helper exists and returns a value for this
        // fix; otherwise the builder's bearing is left unset.
        if (mBearingHelper != null) {
            Integer bearing = mBearingHelper.bearing(location);
            if (bearing != null) {
                builder.bearing(bearing);
            }
        }
        CameraUpdate pos = CameraUpdateFactory.newCameraPosition(builder.build());
        mMap.animateCamera(pos);
    }

    public void resetMapRotation() {
        if (mMap == null) {
            return;
        }
        // Keeps the current target and zoom and sets bearing 0, so north is up.
        CameraPosition pos = CameraPosition.builder()
                .bearing(0)
                .target(mMap.getCameraPosition().target)
                .zoom(mMap.getCameraPosition().zoom)
                .build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(pos);
        mMap.animateCamera(update);
    }

    /**
     * Refreshes the playing title whenever the service broadcasts a tour or track change.
     */
    private BroadcastReceiver updateTrackBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCurrentAndNextTrackTitles();
        }
    };
}
