/*
 * Records user actions as named events. Every event is written to the log, and once
 * configureFlurry has run it is also sent through FlurryAgent, with an optional "title" parameter.
 * The public methods differ only in the event name and whether they pass a title.
 */
package uk.co.lanbetro.gpstour.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the events that the app reports: logged, and sent to Flurry once it is configured
 */
public class AppAnalytics {
    private static final Logger LOG = LoggerFactory.getLogger(AppAnalytics.class);

    /**
     * False until configureFlurry runs; record checks it before sending anything.
     */
    private boolean mFlurryConfigured;

    public void initialise(Context context) {
        // Writes a log line and nothing else.
        LOG.info("Analytics initialised for " + context.getPackageName());
    }

    public void configureFlurry(Context context, String key) {
        // Only the first call takes effect, so a later call with a different key is ignored.
        if (mFlurryConfigured) return;
        // Flurry is built with the application context so it does not hold on to an activity.
        new FlurryAgent.Builder().withLogEnabled(false).build(context.getApplicationContext(), key);
        mFlurryConfigured = true;
    }

    public void playTapped() {
        record("Play tapped", null);
    }

    public void pauseTapped() {
        record("Pause tapped", null);
    }

    public void rewindTapped() {
        record("Rewind tapped", null);
    }

    public void forwardTapped() {
        record("Forward tapped", null);
    }

    public void stopTapped() {
        record("Stop tapped", null);
    }

    public void trackPlayedManually(String title) {
        record("Track played manually", title);
    }

    public void trackPlayedByGps(String title) {
        record("Track played by GPS", title);
    }

    public void resetTour() {
        record("Reset tour", null);
    }

    public void transcriptView(String title) {
        record("Transcript viewed", title);
    }

    public void galleryView(String title) {
        record("Gallery viewed", title);
    }

    public void tourSelected(String title) {
        record("Tour selected", title);
    }

    private void record(String event, String title) {
        // For example, trackPlayedByGps("Castle") logs "Analytics: Track played by GPS: Castle"
        // and sends the event with params {title=Castle}.
        LOG.info("Analytics: " + event + (title == null ? "" : ": " + title));
        if (!mFlurryConfigured) return;
        Map<String, String> params = new HashMap<>();
        // A null title sends an empty parameter map, not a null one.
        if (title != null) params.put("title", title);
        FlurryAgent.logEvent(event, params);
    }
}
