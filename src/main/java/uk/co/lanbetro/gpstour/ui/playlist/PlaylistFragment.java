/*
 * Shows the selected tour's tracks in a list, with playback, seek and GPS-trigger controls that
 * all act on the ToursServiceInterface returned by getService(). setupContentLayout wires the
 * views and listeners, and oneTimeSetup builds the list adapter. whenEverythingIsReady then
 * refreshes the label, list and controls, registers two local broadcast receivers and starts a 500
 * ms polling timer; onPause undoes the timer and receivers. Tour and track-change broadcasts
 * rebuild the list, while update broadcasts and timer ticks refresh the controls and seek bar.
 * mSeekBarBeingModified is shared by the seek listener and updateDisplay so that service progress
 * does not overwrite the thumb while the user drags it.
 */
package uk.co.lanbetro.gpstour.ui.playlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.base.BaseActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.base.SingleSelectedItemAdapter;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment;
import uk.co.lanbetro.gpstour.ui.map.MapActivity;

/**
 * Foreground part of the application that lets the user select tours and a subset of tracks, and control the playback state of the app.
 */

public class PlaylistFragment extends BaseFragment {

    private TextView mSelectedPlaylistLabel;

    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    /**
     * Stays null until setupAdapter finds a connected service; updateTrackTitles checks for null
     * before pushing new items.
     */
    private SingleSelectedItemAdapter mAdapter;

    private SwitchCompat mGpsSwitch;
    private ImageButton mShowMapButton;
    private ImageButton mShowAppHelpButton;
    private ImageButton mShowTourInfoButton;

    private SeekBar mSeekBar;
    /**
     * Set only when a drag starts while a track is selected, and cleared when the drag ends or
     * updateControls sees NO_SELECTED_TRACK. While true, updateDisplay leaves the seek bar alone
     * and keeps the time labels visible.
     */
    private boolean mSeekBarBeingModified;
    private TextView mTimeElapsed;
    private TextView mTimeRemaining;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mForwardButton;
    private ImageButton mRewindButton;

    /**
     * Created lazily by startUpdateTimer, so it binds to the looper of the thread that first
     * starts the timer.
     */
    private Handler mTimerHandler;

    // region Lifecycle

    @Override
    public void setupContentLayout(View view) {

        mRecyclerView = view.findViewById(R.id.playlistRecyclerView);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mEmptyView = view.findViewById(R.id.playlistEmpty);

        mSelectedPlaylistLabel = view.findViewById(R.id.txt_selected_playlist);

        mGpsSwitch = view.findViewById(R.id.gpsSwitch);
        // updateControls calls setChecked with the service's current value, and a change there
        // also fires this listener, so syncing from the service writes the same state back to it.
        mGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ToursServiceInterface tsi = getService();
                if (tsi != null) tsi.setGpsTriggerState(isChecked);
            }
        });

        mTimeElapsed = view.findViewById(R.id.progressElapsed);
        mTimeRemaining = view.findViewById(R.id.progressRemaining);

        mSeekBar = view.findViewById(R.id.playbackProgressBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes so that setProgress in updateDisplay does not feed
                // the service's own position back to it as a seek.
                if (!fromUser) return;
                ToursServiceInterface tsi = getService();
                if (tsi == null || tsi.getPlaybackState() == ToursService.PlaybackState.NO_SELECTED_TRACK) return;
                // Divides the progress by 100, so 35 becomes 0.35f. The false flag marks a seek in
                // the middle of a drag; the release handler sends the final value with true.
                float pos = progress / 100.0f;
                tsi.updatePlaybackPosition(pos, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ToursServiceInterface tsi = getService();
                if (tsi == null || tsi.getPlaybackState() == ToursService.PlaybackState.NO_SELECTED_TRACK) return;
                // Nothing is marked as being dragged when no track is selected, so updateDisplay
                // keeps refreshing the bar.
                mSeekBarBeingModified = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ToursServiceInterface tsi = getService();
                if (tsi != null && tsi.getPlaybackState() != ToursService.PlaybackState.NO_SELECTED_TRACK) {
                    float pos = seekBar.getProgress() / 100.0f;
                    tsi.updatePlaybackPosition(pos, true);
                }
                // Cleared even when the service is gone or the track was deselected mid-drag, so
                // the flag can never stay stuck on.
                mSeekBarBeingModified = false;
            }
        });
        mRewindButton = view.findViewById(R.id.playbackRewindButton);
        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each transport button passes straight to the service; the new state comes back
                // to the UI through the update broadcast or the timer, not here.
                getService().playbackRewind();
            }
        });

        mPlayButton = view.findViewById(R.id.playbackPlayButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackResume();
            }
        });
        mPauseButton = view.findViewById(R.id.playbackPauseButton);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackPause();
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackResume();
            }
        });

        mForwardButton = view.findViewById(R.id.playbackForwardButton);
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackAdvance();
            }
        });

        view.findViewById(R.id.resetTourButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTour();
            }
        });

        mShowMapButton = view.findViewById(R.id.showMap);
        mShowTourInfoButton = view.findViewById(R.id.showTourInfo);
        // Hidden until updateSelectedPlaylistLabel finds a selected tour that has a non-empty
        // summary.
        mShowTourInfoButton.setVisibility(View.GONE);
        mShowTourInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTourInfo();
            }
        });

        // Map and help buttons get click handlers only on tablets and are hidden otherwise;
        // whenEverythingIsReady may hide them further but never shows them again.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity.isTablet()) {
            mShowMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
        } else mShowMapButton.setVisibility(View.GONE);

        mShowAppHelpButton = view.findViewById(R.id.appHelpButton);
        if (activity.isTablet()) {
            mShowAppHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfo();
                }
            });
        } else mShowAppHelpButton.setVisibility(View.GONE);

    }

    @Override
    public void oneTimeSetup() {

        setupAdapter();

    }

    @Override
    public void whenEverythingIsReady(ToursServiceInterface tsi) {

        // Service flags can only hide these buttons, never show them.
        if (!tsi.isShouldShowMapButton()) mShowMapButton.setVisibility(View.GONE);
        if (!tsi.isShouldShowInfoTab()) mShowAppHelpButton.setVisibility(View.GONE);

        // The UI is brought up to date before the receivers are registered and the timer starts,
        // so the first frame is already current.
        updateSelectedPlaylistLabel(tsi);
        updateTrackTitles(tsi);
        updateControls(tsi);
        // Both receivers are registered here and removed in onPause, so broadcasts are only
        // handled while the fragment is resumed and ready.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mTrackUpdateReceiver, new IntentFilter(ToursService.UPDATE_INTENT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mToursUpdateReceiver, new IntentFilter(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
        startUpdateTimer();

    }

    @Override
    public void onPause() {

        // Stopping the timer first removes the pending runnable, so no tick touches the views
        // after the receivers are gone.
        stopUpdateTimer();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mTrackUpdateReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mToursUpdateReceiver);
        super.onPause();

    }

    @Override
    public int getContentLayout() {
        return R.layout.fragment_playlist;
    }

    // endregion

    // region Add dialogs, etc.

    private void showTourInfo() {

        ToursServiceInterface tsi = getService();
        Context context = getContext();
        Activity activity = getActivity();
        // Returns if the service is not connected, the fragment is detached or the activity is
        // closing, since starting an activity would then fail or be pointless.
        if (tsi ==null || context ==null || activity ==null || activity.isFinishing()) return;

        // An index of -1 means no tour is selected.
        if (tsi.getSelectedTourIndex() == -1) return;

        Tour tour = tsi.getTour(tsi.getSelectedTourIndex());

        // A missing or empty summary gives nothing to show, which matches the rule that hides this
        // button.
        if (tour.summary == null || tour.summary.size() == 0) return;

        // Passes the tour summary as content, with no gallery and the tour name as the third
        // argument.
        Bundle extras = ContentFragment.Companion.createBundle(tour.summary, null, tour.name, null);

        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtras(extras);
        startActivity(intent);

    }

    private void resetTour() {

        // Only the positive button resets the tour; the negative button has no listener and just
        // dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(Localiser.INSTANCE.stringForIdentifier("App.ResetTour"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("App.ResetTourConfirmBody"))
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("App.No"), null)
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.ResetTourConfirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getService().resetTour();
                    }
                })
                .show();

    }

    // endregion

    // region Update UI

    private void updateSelectedPlaylistLabel(ToursServiceInterface tsi) {

        int selectedIndex = tsi.getSelectedTourIndex();
        // With no tour selected, the label shows the generic playlist string and the info button
        // is hidden.
        if (selectedIndex == -1) {
            mSelectedPlaylistLabel.setText(Localiser.INSTANCE.stringForIdentifier("App.Playlist"));
            mShowTourInfoButton.setVisibility(View.GONE);
        } else {
            String[] titles = tsi.getTourTitles();
            // The title array is indexed by the selected tour index and translated before display.
            mSelectedPlaylistLabel.setText(Localiser.INSTANCE.translate(titles[selectedIndex]));
            Tour tour = tsi.getTour(tsi.getSelectedTourIndex());
            // Uses the same non-empty summary test as showTourInfo, so the button is only visible
            // when tapping it opens something.
            mShowTourInfoButton.setVisibility(tour.summary != null && tour.summary.size() > 0 ? View.VISIBLE : View.GONE);
        }

    }

    private void updateTrackTitles(ToursServiceInterface tsi) {

        List<SingleSelectedItemAdapter.Item> tracks = getTrackItems(tsi);
        if (mAdapter != null) mAdapter.updateItems(tracks);

        // An empty track list shows the empty view in place of the list, and a non-empty list does
        // the reverse.
        if (mEmptyView != null) mEmptyView.setVisibility(tracks.isEmpty() ? View.VISIBLE : View.GONE);
        if (mRecyclerView != null) mRecyclerView.setVisibility(tracks.isEmpty() ? View.GONE : View.VISIBLE);

    }

    private List<SingleSelectedItemAdapter.Item> getTrackItems(ToursServiceInterface tsi) {

        // Loops over as many indices as the service has track titles and skips any index whose
        // track is null.
        int trackCount = tsi.getTrackTitles().length;
        List<String> gpsTracks = tsi.getGpsPlayedTrackTitles();
        List<SingleSelectedItemAdapter.Item> tracks = new ArrayList<>();
        for (int i = 0; i < trackCount; i++) {
            AudioWaypoint track = tsi.getTrack(i);
            if (track == null) continue;
            // The accessory button shows when the track has a transcript or gallery entries;
            // utilityClicked picks which one to open.
            boolean accessoryBtnVisible = (
                    (track.transcript != null && track.transcript.size() > 0) ||
                            (track.gallery != null && track.gallery.size() > 0)
            );
            // The second flag marks tracks already played by GPS. It matches by name, so two
            // tracks with the same name are marked together.
            tracks.add(new SingleSelectedItemAdapter.Item(track.name, gpsTracks.contains(track.name), accessoryBtnVisible));
        }

        return tracks;

    }

    // endregion

    // region Show map/info and error messages

    private void showMap() {

        // The map needs a selected tour; without one, a dialog with only an OK button explains
        // this.
        if (getService().getSelectedTourIndex() == -1) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("App.MapNeedsTour"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                    .show();
        } else {
            Intent intent = new Intent(getContext(), MapActivity.class);
            startActivity(intent);
        }

    }

    private void showInfo() {

        // Opens the content screen with no extras, unlike the transcript and tour-info paths,
        // which pass a bundle.
        Intent intent = new Intent(getContext(), ContentActivity.class);
        startActivity(intent);

    }

    // endregion

    // region Track transcript

    private void setupAdapter() {

        ToursServiceInterface tsi = getService();
        // Without a service no adapter is built, and mAdapter stays null.
        if (tsi == null) return;
        List<SingleSelectedItemAdapter.Item> tracks = getTrackItems(tsi);
        // The initial highlighted row is the service's current track index, and track_transcript
        // is the drawable for the accessory button.
        mAdapter = new SingleSelectedItemAdapter(tracks, R.drawable.track_transcript, getService().getCurrentTrackIndex(), itemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

    }

    private void showTranscript(AudioWaypoint track) {

        Context context = getContext();
        if (context == null || getActivity() == null || getActivity().isFinishing()) return;

        // Logs the translated track name as a transcript view before opening it.
        AnalyticsManager.getInstance().getAnalytics().transcriptView(Localiser.INSTANCE.translate(track.name));
        // The transcript screen also receives the track's gallery, with no title.
        Bundle extras = ContentFragment.Companion.createBundle(track.transcript, track.gallery, null, null);

        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtras(extras);
        startActivity(intent);

    }

    private void showGallery(AudioWaypoint track) {

        Context context = getContext();
        if (context == null || getActivity() == null || getActivity().isFinishing()) return;

        AnalyticsManager.getInstance().getAnalytics().galleryView(Localiser.INSTANCE.translate(track.name));
        // The gallery opens at its first image, index 0.
        Bundle extras = GalleryFragment.Companion.createBundle(track.gallery, 0);

        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtras(extras);
        startActivity(intent);

    }

    private void selectTrack(int index) {

        getService().selectTrackAtIndex(index);

    }

    private SingleSelectedItemAdapter.ClickListener itemClickListener = new SingleSelectedItemAdapter.ClickListener() {

        @Override
        public void itemClicked(int index) {

            // Tapping a row only tells the service; the highlight moves when updateControls next
            // reads getCurrentTrackIndex.
            selectTrack(index);

        }

        @Override
        public void utilityClicked(int index) {

            ToursServiceInterface tsi = getService();
            if (tsi == null) return;
            AudioWaypoint track = tsi.getTrack(index);
            // A transcript takes precedence over a gallery. If a track has neither, the tap does
            // nothing.
            if (track.transcript != null && track.transcript.size() > 0) showTranscript(track);
            else if (track.gallery != null && track.gallery.size() > 0) showGallery(track);
        }

    };

    @Override
    public void serviceConnected(ToursServiceInterface tsi) {

        super.serviceConnected(tsi);
        // Rebuilds the list as soon as the service connects, because setupAdapter may have run
        // before any tracks were available.
        updateTrackTitles(tsi);

    }

    // endregion

    // region Update display

    private BroadcastReceiver mToursUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ToursServiceInterface tsi = getService();
            if (tsi == null) return;
            // Tour or track-set changes only rebuild the list; the controls wait for the update
            // broadcast or the timer.
            updateTrackTitles(tsi);

        }
    };

    private BroadcastReceiver mTrackUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ToursServiceInterface tsi = getService();
            if (tsi == null) return;
            // Playback updates refresh the buttons before the seek bar and the time labels.
            updateControls(tsi);
            updateDisplay(tsi);

        }
    };

    private void updateControls(ToursServiceInterface service) {

        mGpsSwitch.setChecked(service.isGpsTriggerStateOn());

        // Keeps the list highlight in step with the service's current track.
        mAdapter.setSelectedItemPosition(service.getCurrentTrackIndex());

        ToursService.PlaybackState state = service.getPlaybackState();
        float alpha = 1.0f;
        switch (state) {
            case NO_SELECTED_TRACK:
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                mSeekBar.setEnabled(false);
                // With no track, every transport button is dimmed to 0.2 alpha and the seek bar is
                // disabled; the other states keep 1.0.
                alpha = 0.2f;
                // Cancels any drag in progress so updateDisplay resumes control of the seek bar.
                mSeekBarBeingModified = false;
                break;
            case PLAYING:
                mPlayButton.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
                // Re-enables the seek bar only if it is disabled, so repeated ticks do not reset
                // it.
                if (!mSeekBar.isEnabled()) mSeekBar.setEnabled(true);
                break;
            case PAUSED:
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                if (!mSeekBar.isEnabled()) mSeekBar.setEnabled(true);
                break;
        }

        // Pause and play are both dimmed, even though only one of them is visible at a time.
        View[] views = {mRewindButton, mPauseButton, mPlayButton, mForwardButton};
        for (View view : views) view.setAlpha(alpha);

    }

    private void updateDisplay(ToursServiceInterface service) {

        // While the user drags, the service's progress is not applied, so the thumb stays where
        // the finger is.
        if (!mSeekBarBeingModified) mSeekBar.setProgress(service.getPlaybackProgress());

        // The time labels are hidden only when no track is selected and no drag is active;
        // otherwise they show the service's elapsed and remaining text.
        if (service.getPlaybackState() == ToursService.PlaybackState.NO_SELECTED_TRACK && !mSeekBarBeingModified) {
            mTimeElapsed.setVisibility(View.INVISIBLE);
            mTimeRemaining.setVisibility(View.INVISIBLE);
        } else {
            mTimeElapsed.setVisibility(View.VISIBLE);
            mTimeRemaining.setVisibility(View.VISIBLE);
            mTimeElapsed.setText(service.getPlaybackTimeElapsed());
            mTimeRemaining.setText(service.getPlaybackTimeRemaining());
        }

        // The highlight is set again here because the broadcast and timer paths both call this
        // right after updateControls.
        mAdapter.setSelectedItemPosition(service.getCurrentTrackIndex());

    }

    // endregion

    // region Timer

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {

            // Without a service the tick skips the refresh but still reschedules, so polling
            // carries on until the service is back.
            ToursServiceInterface service = getService();
            if (service != null) {
                updateSelectedPlaylistLabel(service);
                updateControls(service);
                updateDisplay(service);
            }
            // Reposting at the end of each run makes a repeating 500 ms loop from one-shot
            // postDelayed calls.
            startUpdateTimer();

        }
    };

    private void startUpdateTimer() {

        if (mTimerHandler == null) mTimerHandler = new Handler();
        // Queues one tick 500 ms from now; the runnable queues the next one itself.
        mTimerHandler.postDelayed(mTimerRunnable, 500);
    }

    private void stopUpdateTimer() {

        // Removing the pending callback ends the loop, because a tick is only queued again from
        // inside run.
        if (mTimerHandler != null && mTimerRunnable != null) mTimerHandler.removeCallbacks(mTimerRunnable);

    }

    // endregion

}
