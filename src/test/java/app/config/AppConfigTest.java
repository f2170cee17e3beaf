/*
 * Drives AppConfig under Robolectric through storage setup and banner ads, with AppSettings
 * holding the export folder and subscription flag that AppConfig reads. The storage test calls
 * grantStorage first and reinitStorage after changing the export folder, checking rootDir,
 * thumbDir and the export-lock and document-tree flags each time. The ad test flips the
 * subscription flag and the static switchAd field between createAdView calls.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.prefs.AppSettings;
import app.ui.Callback;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void grantedStorageUsesTheChosenFolderOrFallsBackAndLocksExport() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		File chosen = new File(Environment.getExternalStorageDirectory(), "Chosen");
		AppSettings.getInstance().setExportDir(chosen.getAbsolutePath());

		AppConfig.grantStorage(activity);
		assertTrue(AppConfig.isStorageGranted());
		assertEquals(chosen, AppConfig.rootDir);
		assertTrue(AppConfig.thumbDir.isDirectory());
		assertFalse(AppConfig.isExportLocked());
		assertFalse(AppConfig.useDocumentTree());

		// A plain file under external storage makes the export folder "plainfile/sub" impossible
		// to create, since its parent is not a directory, so reinitStorage must fall back to the
		// app's own external files folder and lock export.
		File blocker = new File(Environment.getExternalStorageDirectory(), "plainfile");
		assertTrue(blocker.createNewFile());
		AppSettings.getInstance().setExportDir(new File(blocker, "sub").getAbsolutePath());
		AppConfig.reinitStorage(activity);
		assertEquals(activity.getExternalFilesDir(null), AppConfig.rootDir);
		assertTrue(AppConfig.isExportLocked());
		assertTrue(AppConfig.useDocumentTree());
	}

	@Test
	public void bannersGoToNonSubscribersOnlyAndReportNoFill() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		final int[] noAd = {0};
		Callback onNoAd = new Callback() {
			public void call() {
				noAd[0]++;
			}
		};
		LinearLayout container = new LinearLayout(activity);
		AppSettings.getInstance().setSubscription(false);
		AppConfig.showAd(activity, container, 1, 0, onNoAd);
		assertEquals(1, container.getChildCount());
		// Running the main looper's pending work delivers the ad's no-fill result, so the callback
		// count is expected to be 1 after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, noAd[0]);

		AppSettings.getInstance().setSubscription(true);
		assertNull(AppConfig.createAdView(activity, new LinearLayout.LayoutParams(-1, -2), onNoAd));
		AppSettings.getInstance().setSubscription(false);
		// With subscription off, switchAd alone decides the outcome: false gives null, and true
		// gives a view even with no no-fill callback.
		AppConfig.switchAd = false;
		assertNull(AppConfig.createAdView(activity, new LinearLayout.LayoutParams(-1, -2), onNoAd));
		AppConfig.switchAd = true;
		assertNotNull(AppConfig.createAdView(activity, new LinearLayout.LayoutParams(-1, -2), null));
	}
}
