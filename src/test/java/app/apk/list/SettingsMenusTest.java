/*
 * Opens the settings screen, the bottom and side menus and the more-apps list on a Robolectric
 * main activity, and taps their rows by label. Each test then checks the stored settings, the
 * browser's state or the intent that the tap starts. Started activities are read from the shadow's
 * queue rather than launched; the one exception is the more-apps screen, which is built from the
 * captured intent. One test serves a bundled remote config from a local HTTP server and runs the
 * main service to load it. Another seeds the update settings so the red dot shows.
 */
package app.apk.list;

import static app.Screens.back;
import static app.Screens.field;
import static app.Screens.find;
import static app.Screens.findText;
import static app.Screens.idle;
import static app.Screens.latestDialog;
import static app.Screens.tap;
import static app.Screens.texts;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;


import ads.NetworkListener;
import app.Screens;
import app.browser.SlideFlipper;
import app.browser.ToggleSwitch;
import app.prefs.AppSettings;
import app.premium.BillingActivity;
import app.ui.BottomMenuFragment;
import configserver.ConfigServer;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcySetting;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyStorage;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyWifiShare;
import freevideo.video.downloader.videodownloaderforinstagram.primary.MoreApps;
import freevideo.video.downloader.videodownloaderforinstagram.primary.SerMain;

/** Settings, the two menus, About/Privacy, the guide and More apps, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenusTest {

    private Application app;
    private ActivityController<AcyMain> main;
    /**
     * Null unless a test opens settings, which is why close() checks it before teardown.
     */
    private ActivityController<AcySetting> settings;
    private BrowserLayout browser;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(AcyMain.class).setup();
        browser = BrowserLayout.instance;
        Screens.type(browser, "http://127.0.0.1:8000/");
    }

    @After
    public void close() {
        if (settings != null) settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private View openSettings() {
        // Each call builds a new settings activity and keeps its controller for close().
        settings = Robolectric.buildActivity(AcySetting.class).setup();
        idle();
        return settings.get().getWindow().getDecorView();
    }

    @Test
    public void eachSettingRowChangesItsSettingAndTheBrowserFollows() throws Exception {
        View screen = openSettings();
        // The row opens a choice dialog; picking this option must store searcher code 102.
        tap(screen, app.getString(R.string.setting_searcher));
        tap(latestDialog(), app.getString(R.string.setting_search_baidu));
        assertEquals(102, AppSettings.getInstance().getSearcher());

        tap(screen, app.getString(R.string.setting_UA));
        // The desktop option must store 102 and change the current WebView's user agent to one
        // containing X11.
        tap(latestDialog(), app.getString(R.string.setting_UA_desktop));
        assertEquals(102, AppSettings.getInstance().getUserAgent());
        assertTrue(browser.currentWebView.getSettings().getUserAgentString().contains("X11"));

        // Each toggle must turn its setting from false to true.
        toggle(screen, R.string.full_screen_brower);
        assertTrue(AppSettings.getInstance().isHorizontal());
        toggle(screen, R.string.only_wifi);
        assertTrue(AppSettings.getInstance().isOnlyWifi());
        toggle(screen, R.string.setting_night_mode);
        assertTrue(AppSettings.getInstance().isNightMode());
        toggle(screen, R.string.full_screen_mode);
        assertTrue(AppSettings.getInstance().isFullscreen());

        int threads = AppSettings.getInstance().getThreadNumber();
        // The thread row must start billing for a result with request code 10004 and leave the
        // thread count unchanged.
        tap(screen, app.getString(R.string.str_thread_num));
        org.robolectric.shadows.ShadowActivity.IntentForResult billing = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(BillingActivity.class.getName(), billing.intent.getComponent().getClassName());
        assertEquals(10004, billing.requestCode);
        assertEquals(threads, AppSettings.getInstance().getThreadNumber());

        // Back on the top settings screen must finish the activity.
        back(settings.get());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void aboutPrivacyAndGuideShowTheirContent() throws Exception {
        View screen = openSettings();
        // About must show a version line starting with "V "; back returns to the list before the
        // next row is tapped.
        tap(screen, app.getString(R.string.about));
        assertTrue(texts(screen).stream().anyMatch(t -> t.startsWith("V ")));
        back(settings.get());

        tap(screen, app.getString(R.string.Privacy_Policy));
        assertTrue(texts(screen).stream().anyMatch(t -> t.contains("This app is a web browser") && t.contains("pages you\nvisit")));
        back(settings.get());

        tap(screen, app.getString(R.string.str_guide_use));
        // The guide opens as a fragment tagged "guide".
        assertNotNull(settings.get().getSupportFragmentManager().findFragmentByTag("guide"));
    }

    @Test
    public void bottomMenuItemsOpenWhatTheySay() throws Exception {
        // The menu button is the sixth child of the toolbar's first child.
        View menuButton = ((ViewGroup) browser.toolbar.getChildAt(0)).getChildAt(5);
        String[][] items = {{app.getString(R.string.settings), AcySetting.class.getName()},
                {app.getString(R.string.store_title), AcyStorage.class.getName()},
                {app.getString(R.string.remove_ad), BillingActivity.class.getName()}};
        for (String[] item : items) {
            Thread.sleep(1300); // the browser takes one tap in 1.2 s
            menuButton.performClick();
            idle();
            // Each round looks the menu up again under the tag "menu".
            BottomMenuFragment menu = (BottomMenuFragment) main.get().getSupportFragmentManager().findFragmentByTag("menu");
            assertNotNull(menu);
            tap(menu.getView(), item[0]);
            Intent opened = shadowOf(main.get()).getNextStartedActivity();
            // The label is the assertion message, so a failure names the item.
            assertEquals(item[0], item[1], opened.getComponent().getClassName());
        }
        Thread.sleep(1300);
        menuButton.performClick();
        idle();
        BottomMenuFragment menu = (BottomMenuFragment) main.get().getSupportFragmentManager().findFragmentByTag("menu");
        tap(menu.getView(), app.getString(R.string.share));
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the store link.
        Intent share = shadowOf(main.get()).getNextStartedActivity();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void sideMenuItemsOpenWhatTheySay() throws Exception {
        // The side menu comes from the layout's private leftDrawer field and must be the layout's
        // direct child.
        SideMenuView side = field(browser, "leftDrawer");
        assertTrue(side.getParent() == browser);
        String[][] items = {{app.getString(R.string.wifi_share), AcyWifiShare.class.getName()},
                {app.getString(R.string.store_title), AcyStorage.class.getName()},
                {app.getString(R.string.settings), AcySetting.class.getName()}};
        for (String[] item : items) {
            // Same 1.3 s spacing as the bottom menu loop, for the same reason.
            Thread.sleep(1300);
            browser.openDrawer(side, false);
            idle();
            tap(side, item[0]);
            Intent opened = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(item[0], item[1], opened.getComponent().getClassName());
        }
        Thread.sleep(1300);
        // Feedback must start a chooser wrapping a mailto intent.
        tap(side, app.getString(R.string.feedback));
        Intent feedback = shadowOf(main.get()).getNextStartedActivity();
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getData().toString().startsWith("mailto:"));
    }

    @Test
    public void theConfigsAppsShowInTheSideMenuAndATapOpensTheirStorePage() throws Exception {
        // Serves the bundled config on port 8200 for the service created next; the wait ends once
        // two entries are stored.
        HttpServer server = ConfigServer.start(8200, ConfigServer.bundledConfig());
        Robolectric.buildService(SerMain.class).create();
        waitFor(() -> AppSettings.getInstance().getEntries().size() == 2);
        // The entries are already stored by this point, so the server can stop.
        server.stop(0);
        AppSettings.getInstance().setRunCount(100);
        AppSettings.getInstance().setRunTime(100000);
        SideMenuView side = field(browser, "leftDrawer");
        browser.openDrawer(side, false);
        idle();
        tap(side, app.getString(R.string.str_more_apps));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The captured intent builds the more-apps screen, which must list both entries.
        ActivityController<MoreApps> more = Robolectric.buildActivity(MoreApps.class, intent).setup();
        RecyclerView list = find(more.get().getWindow().getDecorView(), RecyclerView.class);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(findText(list, "Notes"));
        // Tapping an entry must open its store details page by package id.
        tap(list, "Maps");
        Intent store = shadowOf(more.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=org.example.maps", store.getDataString());
        more.pause().stop().destroy();
    }

    @Test
    public void updateRedDotFollowsTheRemoteConfigAndTheUpdateRowClearsIt() throws Exception {
        AppSettings settingsStore = AppSettings.getInstance();
        // These values set up the update tip before markUpdateRedPoint raises the dot.
        settingsStore.setTipUpdate(1);
        settingsStore.setReadpoint(1);
        settingsStore.setRunCount(100);
        settingsStore.setRunTime(100000);
        settingsStore.setServerRunTime(0);
        settingsStore.setUpdatePackageName("org.example.newer");
        NetworkListener.markUpdateRedPoint(app, true);
        idle();
        View screen = openSettings();
        // The dot must show on the settings screen and in the side menu's redPointView.
        View dot = screen.findViewById(R.id.view_red_point);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(View.VISIBLE, ((View) field(field(browser, "leftDrawer"), "redPointView")).getVisibility());

        // The update row must open the store page of the stored package, hide the dot and record
        // one click.
        tap(screen, app.getString(R.string.str_setting_update));
        Intent store = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=org.example.newer", store.getDataString());
        idle();
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(1, settingsStore.getClickRedpoint());
    }

    private void toggle(View screen, int label) {
        // The switch is found inside the row that holds the label's text view.
        View row = (View) findText(screen, app.getString(label)).getParent();
        ToggleSwitch toggle = find(row, ToggleSwitch.class);
        long now = SystemClock.uptimeMillis();
        // A down and then an up at (5, 5), 10 ms apart, make one tap on the switch; idle then lets
        // the change take hold.
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }
}
