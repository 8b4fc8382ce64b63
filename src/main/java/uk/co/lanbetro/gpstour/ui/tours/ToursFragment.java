/*
 * Shows the tours held by the tours service as a single-selection list, labels the currently
 * selected tour, and handles two actions per row. Tapping a row selects that tour, updates the
 * service, broadcasts the change, logs it to analytics and switches to the playlist tab; tapping
 * the row's info button opens the tour summary in a content activity. The base fragment's hooks
 * run the setup: setupContentLayout finds the views, oneTimeSetup builds the adapter when a
 * service is available, and whenEverythingIsReady configures the settings button from the app
 * configuration. The service is fetched again through getService() each time it is needed instead
 * of being kept in a field.
 */
package uk.co.lanbetro.gpstour.ui.tours;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.base.RecyclerTouchListener;
import uk.co.lanbetro.gpstour.ui.base.SingleSelectedItemAdapter;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;

/*
    Presents a list of tours and allows the user to select one. Can show details for a tour or
    open the settings menu.
 */
public class ToursFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SingleSelectedItemAdapter mAdapter;
    private TextView mSelectedTourView;
    private ImageButton mSettingsButton;

    /**
     * Adapter positions are used directly as tour indices, which holds because getTourItems adds
     * one item per tour in index order.
     */
    private SingleSelectedItemAdapter.ClickListener itemClickListener =
            new SingleSelectedItemAdapter.ClickListener() {

                @Override
                public void itemClicked(int position) {
                    selectTour(position);
                }

                @Override
                public void utilityClicked(int position) {
                    showTourInfo(position);
                }
            };

    private RecyclerTouchListener.ClickListener utilityClickListener =
            new RecyclerTouchListener.ClickListener() {

                @Override
                public void onClick(View view, int position) {
                }
            };

    @Override
    public int getContentLayout() {
        return R.layout.fragment_tours;
    }

    @Override
    public void setupContentLayout(View view) {
        mRecyclerView = view.findViewById(R.id.toursRecyclerView);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mSelectedTourView = view.findViewById(R.id.selectedTour);
        mSettingsButton = view.findViewById(R.id.settingsButton);
        mSettingsButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingsMenu();
                }
            }
        );
    }

    @Override
    public void oneTimeSetup() {
        setupAdapter();
    }

    @Override
    public void whenEverythingIsReady(ToursServiceInterface service) {
        updateSelectedTourText();
        // With diagnostics enabled the settings button is left as laid out. Otherwise it becomes a
        // content-update button only when an API app is configured and contentUpdateOnTours is
        // true; in every other case it is made INVISIBLE, so it still takes up its space in the
        // layout.
        if (!service.isDiagnosticsEnabled()) {
            AppConfiguration configuration = service.getAppConfiguration();
            if (configuration.apiApp != null && configuration.contentUpdateOnTours) {
                mSettingsButton.setImageResource(R.drawable.tours_update_content);
            } else {
                mSettingsButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void serviceConnected(ToursServiceInterface service) {
        super.serviceConnected(service);
        // Refreshes the label as soon as a service exists, because updateSelectedTourText does
        // nothing while getService() returns null.
        updateSelectedTourText();
    }

    private void setupAdapter() {
        ToursServiceInterface service = getService();
        // Without a service no adapter is built, so the list stays empty.
        if (service == null) {
            return;
        }
        // The items and the initial selected position both come from the same service, so the
        // highlighted row matches the service's selected tour.
        mAdapter = new SingleSelectedItemAdapter(getTourItems(service), 
                R.drawable.show_tour_info_cell, service.getSelectedTourIndex(), itemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }
    
    private List<SingleSelectedItemAdapter.Item> getTourItems(ToursServiceInterface service) {
        String[] tourTitles = service.getTourTitles();
        List<SingleSelectedItemAdapter.Item> items = new ArrayList<>();
        // The titles array sets the item count, and getTour(i) is read at the same index. A tour
        // whose summary is null or empty gets no info button.
        for (int i = 0; i < tourTitles.length; i++) {
            Tour tour = service.getTour(i);
            // The info button is only shown for tours that have a summary
            items.add(new SingleSelectedItemAdapter.Item(tour.name, false, tour.summary != null && tour.summary.size() > 0));
        }
        return items;
    }
    
    private void selectTour(int position) {
        // Re-tapping the already selected tour skips the service update, the broadcast and the
        // analytics event, but still switches tabs. For example, if tour 2 is selected and row 2
        // is tapped, only the playlist tab is shown.
        if (position != getService().getSelectedTourIndex()) {
            getService().selectTour(position);
            mAdapter.setSelectedItemPosition(position);
            updateSelectedTourText();
            // Tell listeners that the tour has changed.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            // The service is updated before this broadcast, so listeners that read the selected
            // tour will see the new one.
            localBroadcastManager.sendBroadcast(new Intent(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
            AnalyticsManager.getInstance().getAnalytics().tourSelected(getService().getTourTitles()[getService().getSelectedTourIndex()]);
        }
        // In any case switch to the playlist tab:
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && fragmentActivity instanceof MainActivity) {
            ((MainActivity) fragmentActivity).setBottomBarNavigationItem(R.id.bottombar_playlist);
        }
    }
    
    private void showTourInfo(int position) {
        ToursServiceInterface service = getService();
        Context context = getContext();
        // These checks stop a new activity from being started while the fragment has no service,
        // is detached, or its activity is finishing.
        if (service == null || context == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Tour tour = service.getTour(position);
        Intent intent = new Intent(context, ContentActivity.class);
        // The tour's summary and name go into the bundle, and the other two arguments are null.
        Bundle extras = ContentFragment.Companion.createBundle(
                tour.summary, null, tour.name, null);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void updateSelectedTourText() {
        if (getService() == null || mSelectedTourView == null) {
            return;
        }
        int index = getService().getSelectedTourIndex();
        // A negative index means no tour is selected and a fixed message is shown; otherwise the
        // selected title is passed through the Localiser before display.
        if (index >= 0) {
            String tour = getService().getTourTitles()[index];
            mSelectedTourView.setText(Localiser.INSTANCE.translate(tour));
        } else {
            mSelectedTourView.setText("No Selected Tour");
        }
    }

    @Override
    public void contentUpdated() {
        // Update the tours list and select the tour if there is only one:
        super.contentUpdated();
        ToursServiceInterface service = getService();
        if (service != null) {
            // Set up the tours again to pick up the new content.
            service.setupTours();
            String[] tours = service.getTourTitles();
            mAdapter.updateItems(getTourItems(service));
            // With only one tour we select it automatically.  If there are
            // no tours or more than one the user will have to select it herself.
            if (tours.length == 1) {
                selectTour(0);
            }
        }
    }
}
