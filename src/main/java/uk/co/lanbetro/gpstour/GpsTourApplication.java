/*
 * Sets up process-wide services when the app starts. It registers an analytics implementation with
 * the shared manager and picks the interface language from the system settings. It then reads the
 * bundled configuration and uses its debug flag to configure diagnostics.
 */
package uk.co.lanbetro.gpstour;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import uk.co.lanbetro.gpstour.Diagnostics.DiagnosticsConfigurator;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.analytics.AppAnalytics;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AppConfiguration;

public class GpsTourApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        AppAnalytics analytics = new AppAnalytics();
        analytics.initialise(this);
        AnalyticsManager.getInstance().registerAnalytics(analytics);

        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);
        AppConfiguration configuration = AppConfiguration.readFromAssets(this);
        DiagnosticsConfigurator configurator = new DiagnosticsConfigurator(this);
        configurator.configure(configuration.debug);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate runs, lets classes held in secondary dex files
        // load during application startup.
        MultiDex.install(this);
    }
}
