package uk.co.lanbetro.gpstour;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.time.Duration;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import uk.co.lanbetro.gpstour.ui.MainActivity;

/**
 * Starts the app in Robolectric, its host here, from its launcher activity, with the content
 * server stand-in running. Prints what the first screen shows and saves it as
 * target/start-first-run.png; then starts the app again, as a returning user would, and saves
 * target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 8089 is the one the tours' content URLs use, as in ToursTest. The directory is read
        // relative to the working directory.
        ContentServer server = ContentServer.start(8089, new File("stubs/content-server"));
        try {
            AppHost host = new AppHost();
            ActivityController<MainActivity> first = host.launch();
            AppHost.run(Duration.ofSeconds(2));
            show("First run", first.get(), new File("target/start-first-run.png"));
            // The first activity ends, as when the user leaves. The host and its service carry
            // over, so the next launch is a returning one.
            first.pause().stop().destroy();

            ActivityController<MainActivity> again = host.launch();
            AppHost.run(Duration.ofSeconds(2));
            show("Started again", again.get(), new File("target/start.png"));
        } finally {
            // Stopped in finally, so the port is freed even when a launch fails.
            server.stop();
        }
    }

    private void show(String title, Activity activity, File png) throws Exception {
        System.out.println("==== " + title + " ====");
        System.out.print(AppHost.screenTexts(activity));
        AppHost.savePng(activity, png);
        System.out.println("(screen saved as " + png + ")");
        // Checks only that something was written.
        assertTrue(png.length() > 0);
    }
}
