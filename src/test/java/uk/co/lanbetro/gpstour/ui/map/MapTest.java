/*
 * Robolectric tests of the map tab. Each test launches the app through AppHost, picks a tour row
 * on the tours tab, opens the map tab and captures its GoogleMap. It then checks the polylines and
 * markers drawn, the intents started from markers' info windows, the user's location marker and
 * the rotate button. ToursService state, such as the app configuration's waypoint flags and map
 * rotation, is read or changed between steps to choose what the map shows. Native graphics mode
 * lets pin bitmaps be compared.
 */
package uk.co.lanbetro.gpstour.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import uk.co.lanbetro.gpstour.AppHost;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.BundleManager;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;

/** The map tab, from the app with a tour chosen on the tours tab */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pins' numbers are really drawn
public class MapTest {

    private ToursService service;
    private MainActivity activity;

    @Before
    public void launch() {
        new UserPreferences(RuntimeEnvironment.getApplication()).setAppAlreadyRun(true);
        AppHost host = new AppHost();
        service = host.startService();
        activity = host.launch().get();
    }

    /** Chooses the tour on the tours tab, as the user taps it, then opens the map tab */
    private GoogleMap showMapOf(int tour) {
        // tour is a child index of the laid-out rows, so it names a row that is on screen.
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        tours.getChildAt(tour).performClick();
        // The 200 ms run lets pending work from the tap and the tab switch finish before the
        // fragments are searched.
        activity.setBottomBarNavigationItem(R.id.bottombar_map);
        AppHost.run(Duration.ofMillis(200));
        MapFragment mapTab = null;
        // The last MapFragment in the list wins; if none is attached, mapTab stays null and the
        // next statement throws.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment) mapTab = (MapFragment) f;
        }
        // A one-element array is used because the lambda cannot assign a local variable; map[0]
        // stays null if getMapAsync has not called back within the 200 ms run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.run(Duration.ofMillis(200));
        return map[0];
    }

    @Test
    public void showsTrackAndNumberedPinsThenPlainPinsForAnotherTour() {
        // Tour 0's track is one 5-point line, and of its 3 pins, index 1 holds the one titled "2.
        // The Lanes".
        GoogleMap map = showMapOf(0);
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        assertEquals(5, lines.get(0).getPoints().size());
        assertEquals(new LatLng(50.82430, -0.14240), lines.get(0).getPoints().get(0));
        List<Marker> pins = map.getMarkers();
        assertEquals(3, pins.size());
        assertEquals("2. The Lanes", pins.get(1).getTitle());
        assertEquals(new LatLng(50.82170, -0.14000), pins.get(1).getPosition());
        // Numbered pins carry drawn bitmaps; under native graphics, two different numbers give
        // bitmaps that are not sameAs each other.
        Bitmap one = pins.get(0).getIcon().getBitmap(), two = pins.get(1).getIcon().getBitmap();
        assertNotNull(one);
        assertFalse("each pin shows its own number", one.sameAs(two));

        // With numbers turned off before the tour is chosen, the next map's pins have no bitmap
        // and instead name an asset starting with pin1_.
        service.getAppConfiguration().showJsonWaypointNumbers = false;
        // The test returns to the tours tab first, since showMapOf taps a row in the tours list.
        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        map = showMapOf(1);
        pins = map.getMarkers();
        assertEquals(2, pins.size());
        assertEquals("1. The Pier", pins.get(0).getTitle());
        assertNull(pins.get(0).getIcon().getBitmap());
        assertTrue(pins.get(0).getIcon().getAssetName().startsWith("pin1_"));
        lines = map.getPolylines();
        // There is still only one polyline: tour 1's track replaces tour 0's and starts at its own
        // first point.
        assertEquals(1, lines.size());
        assertEquals(new LatLng(50.81690, -0.13720), lines.get(0).getPoints().get(0));
    }

    @Test
    public void locationMovesUserMarkerAndInaccurateOneShowsAlert() {
        GoogleMap map = showMapOf(0);
        View alert = activity.findViewById(R.id.locationAccuracyAlert);
        TextView latLong = activity.findViewById(R.id.latLongDisplay);

        // giveLocation takes latitude, longitude and a third value; 10 leaves the accuracy alert
        // hidden, while 120 shows it.
        AppHost.giveLocation(50.82300, -0.14120, 10);
        // The user's marker is added after the tour's three pins, so it sits at index 3.
        assertEquals(4, map.getMarkers().size());
        Marker user = map.getMarkers().get(3);
        assertEquals(new LatLng(50.82300, -0.14120), user.getPosition());
        // Coordinates are shown with six decimals, so 50.823 reads 50.823000.
        assertEquals("50.823000, -0.141200", latLong.getText().toString());
        assertEquals(View.GONE, alert.getVisibility());

        AppHost.giveLocation(50.82200, -0.13900, 120);
        // A second location moves the same Marker object instead of adding one, so the count stays
        // 4 and user's position changes.
        assertEquals(4, map.getMarkers().size());
        assertEquals(new LatLng(50.82200, -0.13900), user.getPosition());
        assertEquals("50.822000, -0.139000", latLong.getText().toString());
        assertEquals(View.VISIBLE, alert.getVisibility());

        // another tour's map shows the user too
        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        map = showMapOf(1);
        AppHost.giveLocation(50.81800, -0.13500, 10);
        // This counts tour 1's two pins plus the user's marker.
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void aTourWithNothingToShowLeavesTheMapEmpty() {
        // A tour with no waypoints, and null passed for its last two arguments.
        Tour unmapped = new Tour("Unmapped walk", 0, new AudioWaypoint[0], null, null);
        // The tour is written as a bundle under tour9, and setupTours then reloads the tours so
        // the new one is listed.
        new BundleManager().write(activity, "tour9", "tour.json", new Gson().toJson(unmapped));
        service.setupTours();
        // With JSON waypoints hidden as well, the tour in the first row is expected to show no
        // pins at all.
        service.getAppConfiguration().showJsonWaypoints = false;

        GoogleMap map = showMapOf(0);
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void pinInfoWindowOpensWaypointTranscriptOrElseGallery() {
        GoogleMap map = showMapOf(0);
        // The first pin's info window starts ContentActivity, carrying the waypoint's title and
        // transcript HTML as extras.
        map.clickInfoWindow(map.getMarkers().get(0));
        Intent transcript = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), transcript.getComponent().getClassName());
        assertEquals("1. The Clock Tower", transcript.getStringExtra(ContentFragment.ARG_TITLE));
        assertTrue(transcript.getStringExtra(ContentFragment.ARG_HTML).contains("Built in 1888"));

        // The second pin's info window starts GalleryActivity instead.
        map.clickInfoWindow(map.getMarkers().get(1));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
    }

    @Test
    public void rotationTurnsOffBeforeTheMapIsReady() {
        service.setMapRotationOn(true);
        // No AppHost run follows the tab switch, so no map has been delivered when the button is
        // clicked.
        activity.setBottomBarNavigationItem(R.id.bottombar_map);
        activity.findViewById(R.id.toggleMapAutoRotate).performClick();
        assertFalse(service.isMapRotationOn());
    }

    @Test
    public void rotateButtonTogglesMapRotation() {
        showMapOf(0);
        View rotate = activity.findViewById(R.id.toggleMapAutoRotate);
        // After showMapOf, rotation starts off.
        assertFalse(service.isMapRotationOn());
        rotate.performClick();
        assertTrue(service.isMapRotationOn());
        assertEquals("Map rotation on", ShadowToast.getTextOfLatestToast());
        // The toast count is taken before the second click to show that turning rotation off shows
        // exactly one toast.
        int shown = ShadowToast.shownToastCount();
        rotate.performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertFalse(service.isMapRotationOn());
        assertEquals("Map rotation off", ShadowToast.getTextOfLatestToast());
    }
}
