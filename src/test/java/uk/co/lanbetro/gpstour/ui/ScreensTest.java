/*
 * Tests which tab MainActivity opens on and what each screen shows or starts. Cases cover a first
 * run against a returning launch, the notification's playlist extra, selecting a tour, the empty
 * playlist, a tour's info button and the tablet layout. screenTexts gives visible texts in view
 * order, one per line, so expected strings join neighbouring views with newlines.
 */
package uk.co.lanbetro.gpstour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.lanbetro.gpstour.AppHost;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.map.MapActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final AppHost mHost = new AppHost();

    /**
     * Flags the app as already run so the launch skips the first-run info tab.
     */
    private MainActivity launchReturning() {
        new UserPreferences(RuntimeEnvironment.getApplication()).setAppAlreadyRun(true);
        return mHost.launch().get();
    }

    private int selectedTab(MainActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).getSelectedItemId();
    }

    @Test
    public void firstRunOpensOnInfoThenTheToursShow() {
        assertEquals(R.id.bottombar_info, selectedTab(mHost.launch().get()));

        // No preference is set before this second launch, yet it opens on tours, so the first
        // launch itself records that the app has run.
        MainActivity activity = mHost.launch().get();
        assertEquals(R.id.bottombar_tours, selectedTab(activity));
        String texts = AppHost.screenTexts(activity);
        assertTrue(texts, texts.contains("Old Town walk\nPier walk"));
        // The bottom bar's labels follow the tour list, in menu order.
        assertTrue(texts, texts.contains("Tours\nPlaylist\nMap\nInfo"));
    }

    @Test
    public void theNotificationOpensThePlaylist() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ToursService.EXTRA_SHOW_PLAYLIST, true);
        // No already-run flag is set, so the playlist extra overrides the first-run info tab.
        assertEquals(R.id.bottombar_playlist, selectedTab(mHost.launch(MainActivity.class, intent).get()));
    }

    @Test
    public void selectingATourSwitchesToItsPlaylist() {
        MainActivity activity = launchReturning();
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        tours.getChildAt(1).performClick();
        AppHost.run(java.time.Duration.ofMillis(200));

        assertEquals(R.id.bottombar_playlist, selectedTab(activity));
        assertEquals(1, mHost.getService().getSelectedTourIndex());
        String texts = AppHost.screenTexts(activity);
        // The playlist screen lists the tour title, the GPS switch label and the reset button,
        // then the tour's tracks in order.
        assertTrue(texts, texts.contains("Pier walk\nPlay tracks by GPS\nReset tour\n1. The Pier\n2. Seafront"));
    }

    @Test
    public void withNoTourSelectedThePlaylistSaysSo() {
        MainActivity activity = launchReturning();
        // No tour has been selected in this launch, so the playlist has nothing to show.
        activity.setBottomBarNavigationItem(R.id.bottombar_playlist);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlistEmpty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playlistRecyclerView).getVisibility());
        assertEquals("Playlist", ((TextView) activity.findViewById(R.id.txt_selected_playlist)).getText().toString());
    }

    @Test
    public void aToursInfoOpensItsSummary() {
        MainActivity activity = launchReturning();
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        tours.getChildAt(0).findViewById(R.id.btn_utility).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Old Town walk", intent.getStringExtra(ContentFragment.ARG_TITLE));
        // The summary reaches ContentActivity as HTML in an intent extra, with the paragraph
        // markup shown here.
        assertTrue(intent.getStringExtra(ContentFragment.ARG_HTML).contains("<p class=''>A short walk through the lanes of the old town.</p>"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsThePlaylistOpensTheMapAndInfo() {
        MainActivity activity = launchReturning();
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottomBar);
        assertFalse(bottomBar.getMenu().findItem(R.id.bottombar_map).isVisible());
        assertFalse(bottomBar.getMenu().findItem(R.id.bottombar_info).isVisible());

        ((RecyclerView) activity.findViewById(R.id.toursRecyclerView)).getChildAt(0).performClick();
        // A tour is selected just before this tap; the next started activity must then be
        // MapActivity, and after the help tap ContentActivity.
        activity.findViewById(R.id.showMap).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.appHelpButton).performClick();
        assertEquals(ContentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
