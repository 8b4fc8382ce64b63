/*
 * Robolectric tests that launch the app through AppHost with a started ToursService, then follow
 * the intents its buttons start into ContentActivity and GalleryActivity and check what each one
 * shows. Each test gets a fresh service and MainActivity from launch. The helpers tap a track's
 * utility button, open the started intent as a real activity, and read the image a
 * ScrollGalleryView is showing. Waits are fixed 200 ms runs of AppHost.
 */
package uk.co.lanbetro.gpstour.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.lanbetro.gpstour.AppHost;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.UrlTextResponse;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment;
import uk.co.lanbetro.gpstour.webservice.ResourceManager;

/** Transcript, gallery and info pages, opened from the app */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Asset URL the tests expect as the first image in the track galleries;
     * galleryPrefersDownloadedCopyOfImage also creates a local copy for this URL.
     */
    private static final String PHOTO = "file:///android_asset/tour1/photo.png";

    private ToursService service;
    private MainActivity activity;

    @Before
    public void launch() {
        // Written before launch so the flag is already stored when the activity starts.
        new UserPreferences(RuntimeEnvironment.getApplication()).setAppAlreadyRun(true);
        AppHost host = new AppHost();
        service = host.startService();
        // Launch comes after startService, so the service the tests inspect is already started
        // when the activity opens.
        activity = host.launch().get();
    }

    /** Chooses Old Town walk on the tours tab and taps track row's utility button */
    private Intent tapUtilityOfTrack(int track) {
        // The tours list is only tapped when another tour is selected; the 200 ms run lets the
        // tap's work finish before the playlist rows are read.
        if (service.getSelectedTourIndex() != 0) {
            ((RecyclerView) activity.findViewById(R.id.toursRecyclerView)).getChildAt(0).performClick();
            AppHost.run(Duration.ofMillis(200));
        }
        RecyclerView tracks = activity.findViewById(R.id.playlistRecyclerView);
        // getChildAt counts laid-out child rows, not adapter positions, so track must name a row
        // that is on screen.
        tracks.getChildAt(track).findViewById(R.id.btn_utility).performClick();
        // This is null when the tap started no activity, and open then fails with a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the button started the other kind of activity, as the
        // transcript-or-gallery cases require.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, with the tapped intent as
        // its starting intent.
        T opened = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.run(Duration.ofMillis(200));
        return opened;
    }

    @SuppressWarnings("unchecked")
    private static String shownImage(ScrollGalleryView gallery) throws Exception {
        // Reads the library's private mMedia list by reflection, because the current image's URL
        // is taken from it; getDeclaredField throws NoSuchFieldException if that field is renamed.
        Field media = ScrollGalleryView.class.getDeclaredField("mMedia");
        media.setAccessible(true);
        // The current item indexes that list, so item 1 gives the second MediaInfo added to the
        // gallery.
        return ((List<MediaInfo>) media.get(gallery)).get(gallery.getCurrentItem()).getUrl();
    }

    @Test
    public void trackUtilityOpensTranscriptWithGalleryOrElseGallery() throws Exception {
        // Track 0's button opens ContentActivity, which shows the waypoint's gallery under the
        // text.
        ContentActivity transcript = open(ContentActivity.class, tapUtilityOfTrack(0));
        WebView web = transcript.findViewById(R.id.webView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The apostrophe arrives HTML-escaped as &#39;, so the check matches the escaped markup
        // passed to loadDataWithBaseURL.
        assertTrue(html, html.contains("<p class=''>Built in 1888 for Queen Victoria&#39;s jubilee.</p>"));
        ScrollGalleryView gallery = transcript.findViewById(R.id.gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(PHOTO, shownImage(gallery));

        // Track 1's button opens GalleryActivity directly, and it shows the same photo first.
        GalleryActivity photos = open(GalleryActivity.class, tapUtilityOfTrack(1));
        assertEquals(PHOTO, shownImage(photos.findViewById(R.id.gallery)));
    }

    @Test
    public void galleryImageClickOpensGalleryAtThatImage() throws Exception {
        // Added before the transcript opens, so the gallery holds two images: PHOTO at 0 and
        // second.png at 1.
        service.getTour(0).waypoints[0].gallery.add(new UrlTextResponse("file:///android_asset/tour1/second.png", null));
        ContentActivity transcript = open(ContentActivity.class, tapUtilityOfTrack(0));
        ScrollGalleryView gallery = transcript.findViewById(R.id.gallery);
        gallery.setCurrentItem(1); // the user swipes to the second image
        ImageView image = (ImageView) gallery.getChildAt(0);
        // The click lands on the gallery's first child view, yet the started intent must carry the
        // current item, 1, rather than a child index.
        image.performClick();

        Intent intent = shadowOf(transcript).getNextStartedActivity();
        // -1 is the default, so a missing ARG_START_INDEX extra also fails here.
        assertEquals(1, intent.getIntExtra(GalleryFragment.ARG_START_INDEX, -1));
        ScrollGalleryView full = open(GalleryActivity.class, intent).findViewById(R.id.gallery);
        assertEquals(1, full.getCurrentItem());
        assertEquals("file:///android_asset/tour1/second.png", shownImage(full));
    }

    @Test
    public void galleryPrefersDownloadedCopyOfImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // createNewFile returning true shows that no copy existed before; an empty file is enough
        // for the gallery to prefer it over the asset URL.
        File local = new ResourceManager(context).localFile(context, PHOTO);
        assertTrue(local.createNewFile());
        GalleryActivity photos = open(GalleryActivity.class, tapUtilityOfTrack(1));
        assertEquals("file://" + local.getAbsolutePath(), shownImage(photos.findViewById(R.id.gallery)));
    }

    @Test
    public void infoTabShowsBuiltInHelpWhenNoPageDownloaded() {
        activity.setBottomBarNavigationItem(R.id.bottombar_info);
        AppHost.run(Duration.ofMillis(200));
        WebView web = activity.findViewById(R.id.webView);
        // The built-in help is loaded by URL, and no HTML string is loaded into the same WebView.
        assertEquals("file:///android_asset/info/index.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    }
}
