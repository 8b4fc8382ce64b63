/*
 * Robolectric tests of content updates. Each test starts a ContentServer on port 8089, serving
 * either the stubs/content-server folder or a changed copy of it, launches the app or only its
 * service through AppHost, and waits with AppHost.runUntil for Updater's local broadcasts. A
 * receiver registered in the Before method records each broadcast's message text in order. Tests
 * assert which messages arrived, then check the installed tours, downloaded files, screen text and
 * dialogs. The server and the receiver are torn down after each test.
 */
package uk.co.lanbetro.gpstour.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.gpstour.AppHost;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.ui.MainActivity;

/** Content updates from the content server stand-in, as the app's settings button and start run them */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Gives each test a new empty folder, removed afterwards, for serverData's copies, so edits
     * never reach the shared server data.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so these fields, including the recorded messages,
     * start fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();
    private final AppHost host = new AppHost();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra gives null for a broadcast without the extra, and that null is
            // recorded too.
            messages.add(intent.getStringExtra(Updater.updatesMessage));
        }
    };
    /**
     * Set only by tests that start a server; stopServer skips a null.
     */
    private ContentServer server;

    @Before
    public void recordUpdateMessages() {
        new UserPreferences(app).setAppAlreadyRun(true);
        // Registered before each test body runs, so broadcasts from the launch's start-up check
        // are not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(Updater.updatesBroadcastAction));
    }

    @After
    public void stopServer() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Every test binds port 8089, so the server must stop before the next test starts its own.
        if (server != null) server.stop();
    }

    @Test
    public void updateFromSettingsInstallsTheTrailItsFilesAndThePage() throws Exception {
        // The relative folder path resolves against the working directory.
        server = ContentServer.start(8089, new File("stubs/content-server"));
        MainActivity activity = host.launch().get();
        // The launch's start-up check reports the server's content as available and shows a
        // dialog.
        assertTrue(AppHost.runUntil(() -> messages.contains(Updater.updatesMessageAvailable)));
        ShadowDialog.getLatestDialog().dismiss(); // "Later"

        // The update itself is started from the settings menu.
        updateFromSettings(activity);
        assertTrue(AppHost.runUntil(() -> messages.contains(Updater.updatesMessageSuccess)));

        String screen = AppHost.screenTexts(activity);
        // The downloaded trail is listed before the two tours bundled with the app.
        assertTrue(screen, screen.contains("Seafront trail\nOld Town walk\nPier walk\n"));
        Tour trail = host.getService().getTour(0);
        assertEquals(2, trail.waypoints.length);
        // Waypoint names are stored as localisation keys, so they are compared after translate.
        assertEquals("1. Brighton Palace Pier", Localiser.INSTANCE.translate(trail.waypoints[0].name));
        assertEquals("2. Royal Pavilion", Localiser.INSTANCE.translate(trail.waypoints[1].name));
        File resources = new File(app.getExternalFilesDir(null), "resources");
        for (AudioWaypoint waypoint : trail.waypoints) {
            // Each waypoint's audio file, found under externalFilesDir/resources by its
            // audioFilename, must be 15846 bytes long.
            assertEquals(15846, new File(resources, waypoint.audioFilename).length());
        }
        assertFalse("KML track read from disk", trail.getTrack().isEmpty());
        String page = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null),
                "bundles/page3/content.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Sample tour content for testing the app."));
    }

    @Test
    public void aChangedLanguageDownloadsTheContentAgainAtStart() throws Exception {
        server = ContentServer.start(8089, new File("stubs/content-server"));
        // With the language flagged as changed, the launch alone downloads the content, without
        // the settings menu.
        Localiser.INSTANCE.setLanguageChanged(true);
        host.launch();

        assertTrue(AppHost.runUntil(() -> messages.contains(Updater.updatesMessageSuccess)));
        // getTourTitles gives the stored key, not its translation.
        assertEquals("{$Trail.Seafront$}", host.getService().getTourTitles()[0]);
        // The flag is clear again once the update has succeeded.
        assertFalse(Localiser.INSTANCE.getLanguageChanged());
    }

    @Test
    public void aFileThatCannotBeDownloadedFailsTheUpdate() throws Exception {
        File data = serverData();
        // Deleting pier.png from the copy makes one file download fail; delete returning true
        // shows the file was there.
        assertTrue(new File(data, "files/pier.png").delete());
        server = ContentServer.start(8089, data);
        Localiser.INSTANCE.setLanguageChanged(true);
        host.launch();

        assertTrue(AppHost.runUntil(() -> messages.contains(Updater.updatesMessageFailed)));
        assertFalse(messages.contains(Updater.updatesMessageSuccess));
    }

    @Test
    public void wrongKeyFailsAndKeepsTheAssetTours() throws Exception {
        File data = serverData();
        // The copy's settings.json gets a different key; both the start-up check and the settings
        // update must then fail.
        Files.write(new File(data, "settings.json").toPath(),
                "{\"instance\": \"gpstour-sample\", \"key\": \"another-key\"}".getBytes(StandardCharsets.UTF_8));
        server = ContentServer.start(8089, data);
        MainActivity activity = host.launch().get();
        assertTrue(AppHost.runUntil(() -> messages.contains(Updater.updatesMessageFailed))); // the start's check
        // Cleared so that the next failure seen must come from the settings update, not from the
        // start-up check.
        messages.clear();

        updateFromSettings(activity);
        assertTrue(AppHost.runUntil(() -> messages.contains(Updater.updatesMessageFailed)));
        // An extra 100 ms lets the failure dialog appear before the screen text is read.
        AppHost.run(Duration.ofMillis(100));

        // The failed update leaves the two tours bundled with the app in place.
        assertArrayEquals(new String[] {"Old Town walk", "Pier walk"}, host.getService().getTourTitles());
        String screen = AppHost.screenTexts(activity);
        assertTrue(screen, screen.contains("Old Town walk\nPier walk\n"));
        // The error dialog's text and its OK button come last in the screen text.
        assertTrue(screen, screen.endsWith("-- dialog --\nThe content could not be downloaded. Please try again later.\nOK\n"));
    }

    @Test
    public void startReportsAvailableOnlyWhenTheServerDataIsNewerThanTheLastUpdate() throws Exception {
        // A fixed millisecond time stored as lastUpdated in updaterPrefs; the served data.json's
        // modification time is compared with it.
        long lastUpdate = 1700000000000L;
        app.getSharedPreferences("updaterPrefs", Context.MODE_PRIVATE).edit().putLong("lastUpdated", lastUpdate).commit();
        File data = serverData();
        File dataJson = new File(data, "data.json");
        server = ContentServer.start(8089, data);

        // Set 60000 ms newer than the last update, so the start-up check should report new
        // content.
        assertTrue(dataJson.setLastModified(lastUpdate + 60000));
        // Only the service is started, with no activity, so the check's broadcast is the only
        // message expected.
        host.startService();
        assertTrue(AppHost.runUntil(() -> !messages.isEmpty()));
        assertEquals(List.of(Updater.updatesMessageAvailable), messages);
        host.stopService();

        messages.clear();
        assertTrue(dataJson.setLastModified(lastUpdate)); // not newer: the last update's own date
        host.startService();
        // runUntil serves here as a plain 2-second wait, and its result is ignored because nothing
        // should arrive.
        long end = System.currentTimeMillis() + 2000;
        AppHost.runUntil(() -> System.currentTimeMillis() > end);
        // An equal time does not count as newer, so no message arrives at all, not even a failure.
        assertEquals(List.of(), messages);
    }

    private File serverData() throws Exception {
        Path from = Path.of("stubs/content-server"), to = temp.newFolder().toPath();
        // Files.walk lists each folder before its contents, so directories are created before
        // their files; try-with-resources closes the stream.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The root is skipped because the target folder already exists; toString on the
                // relative path lets it resolve against the target.
                if (!path.equals(from)) Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
        return to.toFile();
    }

    private void updateFromSettings(MainActivity activity) {
        activity.findViewById(R.id.settingsButton).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first item in the settings dialog's list must read "Update content", or the test
        // stops here.
        assertEquals("Update content", menu.getItemAtPosition(0));
        // Clicks position 0 as a user tapping that row would.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
    }
}
