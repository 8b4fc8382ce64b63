/*
 * Eagerly created singleton holding the AppAnalytics instance the app records through. Until
 * registerAnalytics replaces it, the default instance has no Flurry setup, so events are only
 * logged.
 */
package uk.co.lanbetro.gpstour.analytics;

/**
 * Holds the app's one analytics recorder
 */
public class AnalyticsManager {
    private static final AnalyticsManager sInstance = new AnalyticsManager();

    private AppAnalytics mAnalytics = new AppAnalytics();

    public static AnalyticsManager getInstance() {
        return sInstance;
    }

    public void registerAnalytics(AppAnalytics analytics) {
        // Replaces the recorder for every later getAnalytics caller.
        mAnalytics = analytics;
    }

    public AppAnalytics getAnalytics() {
        return mAnalytics;
    }
}
