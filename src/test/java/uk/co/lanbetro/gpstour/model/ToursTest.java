/*
 * Tests how ToursService builds its tour list. The asset tours are listed in order with the saved
 * selection restored. A tour written to the bundle store is listed ahead of them, with its map
 * track read from a cached KML file. A downloaded strings file overrides one screen label while
 * others keep their built-in text. Each test writes its preferences or files before the service is
 * started or the app launched.
 */
package uk.co.lanbetro.gpstour.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.lanbetro.gpstour.AppHost;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.webservice.ResourceManager;

@RunWith(RobolectricTestRunner.class)
public class ToursTest {
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @Test
    public void theAssetToursAreListedInOrderAndTheSelectedOneRestored() {
        // "tour2" is the second asset tour, so the restored selection expected below is index 1,
        // "Pier walk".
        new UserPreferences(mApplication).setSelectedTour("tour2");
        new UserPreferences(mApplication).setAppAlreadyRun(true);
        MainActivity activity = mHost.launch().get();

        assertArrayEquals(new String[]{"Old Town walk", "Pier walk"}, mHost.getService().getTourTitles());
        assertEquals(1, mHost.getService().getSelectedTourIndex());
        assertEquals("Pier walk", ((TextView) activity.findViewById(R.id.selectedTour)).getText().toString());
    }

    @Test
    public void aDownloadedTourIsListedWithItsKmlTrack() throws Exception {
        String kmlUrl = "http://127.0.0.1:8089/files/route.kml";
        File kml = new ResourceManager(mApplication).localFile(mApplication, kmlUrl);
        // localFile gives the path where the resource manager keeps the download of that URL, so
        // writing it here lets the tour find its track as if it had been downloaded. KML
        // coordinates are longitude,latitude,altitude, so "-0.1366,50.8166,0" becomes
        // LatLng(50.8166, -0.1366) in the expected track.
        Files.write(kml.toPath(), ("<kml><Document><Placemark><LineString><coordinates>\n"
                + "-0.1366,50.8166,0 -0.1370,50.8190,0\n"
                + "</coordinates></LineString></Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));
        AudioWaypoint waypoint = new AudioWaypoint("Pier", "pier.mp3", 50.8166, -0.1366, 25, null, null);
        Tour tour = new Tour("Downloaded walk", 0, new AudioWaypoint[]{waypoint}, null, kmlUrl);
        // Saving the tour as tour9/tour.json in the bundle store makes it a downloaded tour for
        // the service to list next to the asset ones.
        new BundleManager().write(mApplication, "tour9", "tour.json", new Gson().toJson(tour));

        // The service is started only after the KML and tour files exist, so it sees the
        // downloaded tour as it loads.
        ToursService service = mHost.startService();
        assertArrayEquals(new String[]{"Downloaded walk", "Old Town walk", "Pier walk"}, service.getTourTitles());
        service.selectTour(0);
        assertEquals(Arrays.asList(new LatLng(50.8166, -0.1366), new LatLng(50.8190, -0.1370)),
                service.getCurrentTourMapTrack());
    }

    @Test
    public void aDownloadedStringsFileTranslatesTheScreens() throws Exception {
        Files.write(new File(mApplication.getFilesDir(), "app_en.strings").toPath(),
                "\"App.GpsTrigger\" = \"Follow my walk\";\n".getBytes(StandardCharsets.UTF_8));
        // The localiser takes the system language, English under Robolectric's default locale,
        // which matches the app_en.strings file name.
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(mApplication);

        MainActivity activity = mHost.launch().get();
        activity.setBottomBarNavigationItem(R.id.bottombar_playlist);

        assertEquals("Follow my walk", ((TextView) activity.findViewById(R.id.gpsSwitch)).getText().toString());
        // The reset button's key is not in the downloaded file, so it keeps its built-in text.
        assertEquals("Reset tour", ((TextView) activity.findViewById(R.id.resetTourButton)).getText().toString());
    }
}
