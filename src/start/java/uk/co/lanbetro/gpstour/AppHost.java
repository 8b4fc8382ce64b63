package uk.co.lanbetro.gpstour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;

/**
 * Does for the app, running in Robolectric, what Android and the device do for it: the location
 * permission granted, a battery and a GPS receiver, a media decoder, ToursService created when
 * the app starts it and served to bindService, the manifest's Picasso provider, and the launcher
 * intent. Used by the start and the tests.
 */
public final class AppHost {
    /** Every track's length, as the device's decoder stand-in reports it */
    public static final int TRACK_MILLISECONDS = 60000;

    /**
     * Null until startService and again after stopService. launch starts the service when it is
     * null; getService needs it started.
     */
    private ServiceController<ToursService> mService;

    public AppHost() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the app finds the permission already given. A
        // test may deny it again before launching.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sticky, so a receiver registered later still gets the last state: plugged in over USB.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is on, so the app's location requests have a provider that is enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Android creates the manifest's providers as the app starts; Robolectric waits to be asked
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every data source reports the same 60000 ms length and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECONDS, 0));
    }

    /** Creates ToursService, as Android does when the app first starts or binds it */
    public ToursService startService() {
        Application application = RuntimeEnvironment.getApplication();
        // Only created here. onStartCommand runs later, in deliverStartCommands, once for each
        // start intent the app sends.
        mService = Robolectric.buildService(ToursService.class).create();
        // A bindService for ToursService is answered with this instance's binder, so the app and
        // the test use one service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ToursService.class), mService.get().onBind(null));
        return mService.get();
    }

    public ToursService getService() {
        return mService.get();
    }

    /** Destroys the service, as Android does when it is stopped */
    public void stopService() {
        // onDestroy runs; getService then fails until startService is called again.
        mService.destroy();
        mService = null;
    }

    /** Starts the launcher activity and hands the service the commands that the app sends it */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        if (mService == null) startService();
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // The start intents queued during setup reach the service only here, after the activity is
        // up.
        deliverStartCommands();
        // 200 ms of device time lets the work posted by the bind and the commands run.
        run(Duration.ofMillis(200));
        return controller;
    }

    public ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return launch(MainActivity.class, intent);
    }

    public void deliverStartCommands() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Start requests for other services are taken off the queue without running.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ToursService.class.getName())) {
                // Every command gets flags 0 and start id 1.
                mService.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /**
     * The device's GPS reports a location, then time passes beyond the location request's
     * interval (Robolectric drops locations that come closer together)
     */
    public static void giveLocation(double latitude, double longitude, float accuracy) {
        // Work already posted runs before the location arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // 11 seconds of device time. For the next call's location to get through, the request's
        // interval must stay under that.
        run(Duration.ofSeconds(11));
    }

    /** Runs the main looper for the given (device) time, letting background work arrive */
    public static void run(Duration duration) {
        // Runs in 50 ms steps, so work posted in one step runs in a later one. There is at least
        // one step: 200 ms gives 4 steps, 20 ms gives 1.
        long steps = Math.max(1, duration.toMillis() / 50);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds of real time */
    public static boolean runUntil(BooleanSupplier condition) {
        // Ten seconds of wall clock, not device time. Each turn advances the looper 50 ms, then
        // sleeps 20 ms so other threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check when time runs out, so a condition that turns true at the end still
        // counts.
        return condition.getAsBoolean();
    }

    /** The texts of the activity's visible views, then those of its dialog, one a line */
    public static String screenTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog's context may wrap the activity. It is unwrapped down to the activity, so only
        // this activity's dialog is listed. With no dialog, owner stays null.
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // owner can equal the activity only when a dialog exists.
        if (owner == activity && dialog.isShowing()) {
            texts.append("-- dialog --\n");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown also checks ancestors, so a hidden group's children are skipped with it.
        if (!view.isShown()) return;
        // Empty texts are left out, so there are no blank lines. Buttons are TextViews, so their
        // labels appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // Robolectric has no web renderer: name the page that a web view was given
        if (view instanceof WebView) {
            ShadowWebView webView = shadowOf((WebView) view);
            // HTML given as data shows as its plain text; otherwise the last loaded URL is shown.
            texts.append("[web page: ").append(webView.getLastLoadDataWithBaseURL() != null
                    ? Html.fromHtml(webView.getLastLoadDataWithBaseURL().data, Html.FROM_HTML_MODE_COMPACT).toString().trim()
                    : webView.getLastLoadedUrl()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized by the decor view. createBitmap throws for a zero width or height, so the activity
        // must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path must name a parent directory; a bare file name has none.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
