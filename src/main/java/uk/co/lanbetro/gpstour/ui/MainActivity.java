/*
 * Hosts the app's tabs in a bottom navigation bar. Each tab fragment is created the first time it
 * is shown, then hidden and shown again in one container. The first time the tours service
 * connects, the activity decides which tabs are visible, chooses the start tab and asks for
 * location permission. Every connection, including that first one, is passed to each fragment
 * created so far. Content updates go through doUpdate, which shows a blocking progress dialog and
 * waits for an Updater broadcast. updateFinished then rebuilds the tours, recreates the info tab
 * and tells each fragment. mProgress being non-null marks an update in progress.
 */
package uk.co.lanbetro.gpstour.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.location.LocationHelper;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.base.BaseActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.map.MapFragment;
import uk.co.lanbetro.gpstour.ui.playlist.PlaylistFragment;
import uk.co.lanbetro.gpstour.ui.tours.ToursFragment;
import uk.co.lanbetro.gpstour.webservice.Updater;

/**
 * The launcher: tours, playlist, map and info tabs in a bottom bar
 */
public class MainActivity extends BaseActivity implements LocationHelper.LocationHelperDelegate {

    private BottomNavigationView mBottomBar;
    /**
     * Keyed by menu item id; the linked map keeps creation order, so fragments are told about the
     * service and updates in the order their tabs were first opened.
     */
    private final Map<Integer, BaseFragment> mFragments = new LinkedHashMap<>();
    /**
     * Id of the visible tab, or 0 for none; resource ids are never 0, so setting it to 0 makes the
     * next showTab call do its work.
     */
    private int mCurrentTab;
    /**
     * The service can connect again later, for example after a disconnect, but tabs are set up
     * only once per activity instance.
     */
    private boolean mTabsSetUp;
    private LocationHelper mLocationHelper;
    /**
     * Non-null only while an update dialog is shown; doUpdate, askToUpdate and updateFinished all
     * check it.
     */
    private BlockingProgress mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBottomBar = findViewById(R.id.bottomBar);
        Menu menu = mBottomBar.getMenu();
        // Each menu title is replaced by Localiser's translation of it before the bar is used.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setTitle(Localiser.INSTANCE.translate(item.getTitle().toString()));
        }
        mBottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning true lets the bar mark the item as selected.
                showTab(item.getItemId());
                return true;
            }
        });

        // The helper is only used here to request location permission; locationUpdated below
        // ignores location fixes.
        mLocationHelper = new LocationHelper(this, this, false);

        // Registered for the activity's whole life, and unregistered in onDestroy, so update
        // results arrive even while the activity is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatesReceiver, new IntentFilter(Updater.updatesBroadcastAction));
    }

    @Override
    protected void onDestroy() {
        mLocationHelper.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatesReceiver);
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Service
    // --------------------------------------------------------------------------------------------

    @Override
    public void serviceConnected(ToursServiceInterface service) {
        if (!mTabsSetUp) {
            mTabsSetUp = true;
            // setupTabs shows the start tab with commitNow, so that fragment is already in
            // mFragments when the loop below runs and receives the service too.
            setupTabs(service);
            askForLocationPermission();
        }
        for (BaseFragment fragment : mFragments.values()) {
            fragment.serviceConnected(service);
        }

        // A language change takes priority: the flag is cleared first, so a later reconnect does
        // not update again, and content is fetched without asking. Otherwise the user is only
        // asked when the service has detected updates.
        if (Localiser.INSTANCE.getLanguageChanged()) {
            Localiser.INSTANCE.setLanguageChanged(false);
            doUpdate();
        } else if (service.isUpdatesDetected()) {
            askToUpdate();
        }
    }

    @Override
    public void serviceDisconnected() {
        super.serviceDisconnected();
        for (BaseFragment fragment : mFragments.values()) {
            fragment.serviceDisconnected();
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Tabs
    // --------------------------------------------------------------------------------------------

    private void setupTabs(ToursServiceInterface service) {
        Menu menu = mBottomBar.getMenu();
        menu.findItem(R.id.bottombar_tours).setVisible(service.isShouldShowToursTab() && !service.isShouldHideToursTab());
        // isTablet hides both the map and info tabs, whatever the configuration says.
        menu.findItem(R.id.bottombar_map).setVisible(!isTablet() && service.isShouldShowMapButton());
        menu.findItem(R.id.bottombar_info).setVisible(!isTablet() && service.isShouldShowInfoTab());

        UserPreferences userPreferences = new UserPreferences(this);
        // The flag is read before it is written, so only the very first launch counts as firstRun.
        boolean firstRun = !userPreferences.getIsAppAlreadyRun();
        userPreferences.setAppAlreadyRun(true);

        // The notification opens the playlist
        boolean fromNotification = getIntent().getBooleanExtra(ToursService.EXTRA_SHOW_PLAYLIST, false);
        int tab = R.id.bottombar_playlist;
        // Worked cases: opened from the notification gives the playlist; a first run with the info
        // tab visible gives info; a later run with alwaysOpenOnHelp false and the tours tab
        // visible gives tours; otherwise the playlist.
        if (!fromNotification && (firstRun || service.getAppConfiguration().alwaysOpenOnHelp) && menu.findItem(R.id.bottombar_info).isVisible()) {
            tab = R.id.bottombar_info;
        } else if (!fromNotification && menu.findItem(R.id.bottombar_tours).isVisible()) {
            tab = R.id.bottombar_tours;
        }
        setBottomBarNavigationItem(tab);
    }

    public void setBottomBarNavigationItem(int id) {
        // When the item is already selected, showTab is called directly instead of relying on the
        // bar to report the selection.
        if (mBottomBar.getSelectedItemId() == id) {
            showTab(id);
        } else {
            mBottomBar.setSelectedItemId(id);
        }
    }

    private void showTab(int id) {
        // On the first call mCurrentTab is 0, so the check passes and nothing is hidden.
        if (id == mCurrentTab) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment current = mFragments.get(mCurrentTab);
        if (current != null) transaction.hide(current);
        BaseFragment fragment = mFragments.get(id);
        if (fragment == null) {
            // A fragment is created only on its first visit and is then kept, so its state
            // survives switching tabs.
            fragment = createTabFragment(id);
            mFragments.put(id, fragment);
            transaction.add(R.id.fragmentContainer, fragment);
        } else {
            transaction.show(fragment);
        }
        mCurrentTab = id;
        // commitNow runs the transaction before returning, so the new fragment is attached before
        // callers such as serviceConnected go on.
        transaction.commitNow();
    }

    private BaseFragment createTabFragment(int id) {
        // Any other id, including the playlist, gets a PlaylistFragment.
        if (id == R.id.bottombar_tours) return new ToursFragment();
        if (id == R.id.bottombar_map) return new MapFragment();
        if (id == R.id.bottombar_info) {
            BaseFragment info = new ContentFragment();
            info.setArguments(infoArguments());
            return info;
        }
        return new PlaylistFragment();
    }

    // The downloaded page that the configuration names, else the app's help page
    private Bundle infoArguments() {
        // getService() must be non-null by the time the info tab is first created.
        AppConfiguration configuration = getService().getAppConfiguration();
        Bundle arguments = null;
        if (configuration.infoTabPage != null) {
            arguments = ContentFragment.Companion.createBundle(this, configuration.infoTabPage);
        }
        // With no page configured, or when createBundle returns null, the fragment gets an empty
        // Bundle.
        return arguments == null ? new Bundle() : arguments;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Location permission
    // --------------------------------------------------------------------------------------------

    private void askForLocationPermission() {
        // The helper is connected only when fine or coarse location permission is missing; with
        // both granted it is never connected.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mLocationHelper.connect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationHelper.LocationHelperPermissionResult result =
                mLocationHelper.handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
        ToursServiceInterface service = getService();
        // The service is only told when permission was granted and it is connected; in other cases
        // nothing is recorded.
        if (result == LocationHelper.LocationHelperPermissionResult.PERMISSION_GRANTED && service != null) {
            service.startLocationUpdates();
            service.setAskedUserForLocationAccess();
        }
    }

    @Override
    public void onLocationHelperConnected() {}

    @Override
    public boolean locationUpdated(Location location) {
        // The service follows the location; this helper only asks for the permission
        return false;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: Content update
    // --------------------------------------------------------------------------------------------

    private void askToUpdate() {
        // No dialog while the activity is finishing or while an update is already running.
        if (isFinishing() || mProgress != null) return;
        new AlertDialog.Builder(this)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("App.UpdateAvailableTitle"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("App.UpdateAvailableBody"))
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("App.Later"), null)
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.DoUpdate"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doUpdate();
                    }
                })
                .show();
    }

    public void doUpdate() {
        ToursServiceInterface service = getService();
        // mProgress is set before updateContent runs, so a result broadcast that arrives during
        // that call is still handled.
        if (service == null || mProgress != null) return;
        mProgress = new BlockingProgress(this, Localiser.INSTANCE.stringForIdentifier("App.Updating"));
        mProgress.show();
        if (!service.updateContent()) {
            updateFinished(false);
        }
    }

    private void updateFinished(boolean success) {
        // Ignores results when no update was started from this activity, so a repeated message
        // cannot reload the content twice.
        if (mProgress == null) return;
        mProgress.dismiss();
        mProgress = null;

        ToursServiceInterface service = getService();
        if (success && service != null) {
            // State is saved before setupTours rebuilds the tours and restored only after every
            // fragment has refreshed; the broadcast then tells other listeners that the tours or
            // tracks changed.
            service.saveState();
            service.setupTours();
            reloadInfoTab();
            for (BaseFragment fragment : mFragments.values()) {
                fragment.contentUpdated();
            }
            service.restoreState();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
        } else if (!success) {
            new AlertDialog.Builder(this)
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("App.UpdateFailed"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                    .show();
        }
    }

    // The info page may have been downloaded, so it is made anew
    private void reloadInfoTab() {
        // Removing the entry from the map means the next showTab call builds a new ContentFragment
        // with fresh arguments.
        BaseFragment info = mFragments.remove(R.id.bottombar_info);
        if (info == null) return;
        getSupportFragmentManager().beginTransaction().remove(info).commitNow();
        // Only a visible info tab is rebuilt straight away; mCurrentTab is reset so that showTab
        // does not return early for the same id.
        if (mCurrentTab == R.id.bottombar_info) {
            mCurrentTab = 0;
            showTab(R.id.bottombar_info);
        }
    }

    private final BroadcastReceiver mUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // equals is called on the constants, so a missing message matches no branch and is
            // ignored.
            String message = intent.getStringExtra(Updater.updatesMessage);
            ToursServiceInterface service = getService();
            if (Updater.updatesMessageAvailable.equals(message)) {
                // Asked once: when not connected yet, serviceConnected asks
                if (service != null && service.isUpdatesDetected()) askToUpdate();
            } else if (Updater.updatesMessageSuccess.equals(message)) {
                updateFinished(true);
            } else if (Updater.updatesMessageFailed.equals(message)) {
                updateFinished(false);
            }
        }
    };
}
