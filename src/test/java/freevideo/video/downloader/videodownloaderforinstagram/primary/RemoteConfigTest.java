/*
 * Checks the remote config path end to end, plus the update and rate prompts that config and run
 * counts trigger. fetch() serves a JSON body from ConfigServer on loopback port 8200, clears
 * SerMain's cached loader and creates a SerMain service, which fetches the body and writes the
 * values into the AppSettings singleton. The fetch finishes off the test thread, so tests poll
 * with waitFor until two entries exist before reading any value. start() replaces the AppSettings
 * singleton before every test, and stop() closes any server so the port is free for the next one.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import static app.Screens.idle;
import static app.Screens.tap;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.config.AppConfig;
import app.prefs.AppSettings;
import configserver.ConfigServer;
import freevideo.video.downloader.videodownloaderforinstagram.R;

/** The remote config, the update prompt and the rate-us prompt, as the service and activities run them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private Application app;
    /**
     * Null in tests that never call fetch(), which is why stop() checks it.
     */
    private HttpServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears AppSettings' static instance by reflection so init builds a new one; otherwise
        // values written by one test would leak into the next.
        Field settings = AppSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        AppSettings.init(app);
        // Emptied so the waitFor checks for two entries count only entries the fetch adds.
        AppSettings.getInstance().getEntries().clear();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Serves the JSON as the config host and lets a new SerMain fetch it. */
    private void fetch(String json) throws Exception {
        server = ConfigServer.start(8200, json);
        // SerMain's nested ServerConfigLoader keeps a static instance; clearing it makes the new
        // service build a loader and fetch again rather than reuse an earlier one.
        Field loader = Class.forName(SerMain.class.getName() + "$ServerConfigLoader").getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        // create() runs only the service's onCreate, which is enough to start the fetch.
        Robolectric.buildService(SerMain.class).create();
    }

    @Test
    public void theServiceAppliesTheConfigServersValues() throws Exception {
        fetch(ConfigServer.bundledConfig());
        AppSettings settings = AppSettings.getInstance();
        waitFor(() -> settings.getEntries().size() == 2);
        assertEquals("org.example.notes", settings.getEntries().get(0).getFirst());
        assertEquals(3, settings.getFrequencyShow());
        assertEquals(1, settings.getVideoAdsPos());
        assertTrue(settings.isDownloadEnable());
        assertEquals(50, settings.getUpdateCount());
        assertEquals(3, settings.getTipCount());
        assertEquals(1, settings.getReadpoint());
        assertEquals("banner-placeholder", settings.getBannerId());
        assertEquals(3, settings.getOpenAdCount());
        assertFalse(AppConfig.switchAd);
    }

    @Test
    public void aConfigMissingOneKeyStillAppliesTheOthers() throws Exception {
        // Renaming the redpoint key tests a missing key; setting video_ads_pos to 4 proves that
        // value came from this fetch.
        fetch(ConfigServer.bundledConfig().replace("\"redpoint\": 1", "\"other\": 1")
                .replace("\"video_ads_pos\": 1", "\"video_ads_pos\": 4"));
        AppSettings settings = AppSettings.getInstance();
        waitFor(() -> settings.getEntries().size() == 2);
        assertEquals(4, settings.getVideoAdsPos());
        assertEquals("banner-placeholder", settings.getBannerId());
    }

    @Test
    public void pastTheRunCountTheUpdatePromptOpensTheStoreAndClosesTheBrowser() throws Exception {
        // With update on and a count of 2, the three launch-and-destroy cycles start nothing,
        // while the fourth AcyMain launch starts UpdateActivity.
        AppSettings.getInstance().setUpdate(1);
        AppSettings.getInstance().setUpdateCount(2);
        AppSettings.getInstance().setUpdatePackageName("org.example.newer");
        for (int run = 0; run < 3; run++) Robolectric.buildActivity(AcyMain.class).setup().pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedActivity());
        ActivityController<AcyMain> main = Robolectric.buildActivity(AcyMain.class).setup();
        Intent prompt = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());

        ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        View screen = update.get().getWindow().getDecorView();
        // Cancel finishes only the prompt; the main screen stays open.
        tap(screen, app.getString(R.string.cancel));
        assertTrue(update.get().isFinishing());
        assertFalse(main.get().isFinishing());

        update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        // A real-time sleep, not a looper advance, comes before the yes tap.
        Thread.sleep(1300);
        tap(update.get().getWindow().getDecorView(), app.getString(R.string.yes));
        // The started intent wraps the store intent as EXTRA_INTENT, which carries the market link
        // for the configured package name.
        Intent store = shadowOf(update.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=org.example.newer", store.getDataString());
        idle();
        // After the looper runs, the store choice has also finished the main screen.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void afterTheFirstDownloadTheRatePromptWaitsItsTimeAndBackRearmsIt() throws Exception {
        ActivityController<AcyMain> main = Robolectric.buildActivity(AcyMain.class).setup();
        // Cleared so the later waits see only the rate prompt, not whatever AcyMain started during
        // setup.
        shadowOf(app).clearNextStartedActivities();
        AppSettings.getInstance().setFirstDownload(true);
        long before = SystemClock.uptimeMillis();
        fetch(ConfigServer.bundledConfig());
        waitFor(() -> AppSettings.getInstance().getEntries().size() == 2);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The prompt must not arrive before SerMain.evaluateDelayMs has passed since the fetch
        // began.
        assertTrue(SystemClock.uptimeMillis() - before >= SerMain.evaluateDelayMs);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(AcyEvaluate.class.getName(), rate.getComponent().getClassName());

        ActivityController<AcyEvaluate> evaluate = Robolectric.buildActivity(AcyEvaluate.class, rate).setup();
        // Backing out of the prompt starts another AcyEvaluate, so the prompt is rearmed.
        evaluate.get().onBackPressed();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        rate = shadowOf(app).getNextStartedActivity();
        assertEquals(AcyEvaluate.class.getName(), rate.getComponent().getClassName());

        evaluate = Robolectric.buildActivity(AcyEvaluate.class, rate).setup();
        tap(evaluate.get().getWindow().getDecorView(), app.getString(R.string.yes));
        Intent store = shadowOf(evaluate.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // After the store is opened, the screen is paused, stopped and restarted; on return, the
        // evaluate flag is set and the screen finishes.
        Thread.sleep(1600);
        evaluate.pause().stop().restart();
        assertTrue(AppSettings.getInstance().isEvaluate());
        assertTrue(evaluate.get().isFinishing());
        main.pause().stop().destroy();
    }
}
