/*
 * Tests the settings button under the two states of the service's debug flag. With debug as
 * launched, a tour is tapped first. The menu's second item, "Send logs", must then start a chooser
 * wrapping a send-multiple intent with one provider file whose text holds the service start-up
 * line and the tour-selection analytics line. With debug set false, the button must show a
 * "Downloading content…" dialog that later goes away.
 */
package uk.co.lanbetro.gpstour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.ui.MainActivity;

/** The settings button's diagnostics: log files with debug on, the update at once with it off */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void launchOnToursTab() {
        // Marking the app as already run makes the launch open on the tours tab rather than the
        // first-run info tab.
        new UserPreferences(RuntimeEnvironment.getApplication()).setAppAlreadyRun(true);
        activity = host.launch().get();
    }

    @Test
    public void withDebugOnWhatTheAppLogsIsSharedBySendLogs() throws Exception {
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        // Selecting the first tour produces the "Tour selected: Old Town walk" line checked in the
        // log; the tours tab is then shown again before settings is clicked.
        tours.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.bottombar_tours).performClick();

        activity.findViewById(R.id.settingsButton).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Send logs", menu.getItemAtPosition(1));
        // Position 1 with id 1 acts as a tap on "Send logs"; the assertion above guards that
        // index.
        menu.performItemClick(menu.getChildAt(1), 1, 1);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The log is shared through the app's own provider authority, so it is read back below
        // through the content resolver rather than as a file path.
        assertEquals("uk.co.lanbetro.gpstour.provider", files.get(0).getAuthority());
        String log;
        try (InputStream in = activity.getContentResolver().openInputStream(files.get(0))) {
            log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(log, log.contains("ToursService initialised"));
        assertTrue(log, log.contains("Analytics: Tour selected: Old Town walk"));
    }

    @Test
    public void withDebugOffTheSettingsButtonUpdatesAtOnce() {
        // The flag is changed on the live configuration object, so it takes effect without
        // restarting the service.
        host.getService().getAppConfiguration().debug = false;

        activity.findViewById(R.id.settingsButton).performClick();

        String screen = AppHost.screenTexts(activity);
        // screenTexts adds dialog texts after the marker, so endsWith proves the dialog shows only
        // the downloading message.
        assertTrue(screen, screen.endsWith("-- dialog --\nDownloading content…\n"));
        // runUntil pumps the main looper for up to ten seconds of real time, letting the update's
        // background work finish and dismiss the dialog.
        assertTrue(AppHost.runUntil(() -> !AppHost.screenTexts(activity).contains("Downloading content…")));
    }
}
