/*
 * Drives three subscription screens under Robolectric and checks what each shows and records:
 * BillingActivity opened from the settings screen, PremiumActivity, and AcyRemoveAd. Each test
 * builds an activity, lets the main looper run, taps visible text, then reads the screen's texts,
 * the subscription flag of the AppSettings singleton and the plan items. The BillingConnector
 * shown posts a billing error for every purchase. Paid outcomes are therefore produced by pulling
 * private listeners out with field() and calling their purchase callbacks directly.
 * BillingActivity.sharedViewModel is static, so plans() only makes sense after a BillingActivity
 * has been set up in the same test.
 */
package app.premium;

import static app.Screens.field;
import static app.Screens.find;
import static app.Screens.idle;
import static app.Screens.latestDialog;
import static app.Screens.tap;
import static app.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import billing.BillingConnector;
import billing.BillingEventListener;
import billing.Catalogue;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;
import app.prefs.AppSettings;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyRemoveAd;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcySetting;
import v2.BillingManager;

/** The three subscription screens on the billing stand-ins, which refuse; the paid cases are set by the tests alone. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper before taking the decor view, so callbacks that activities post during
     * setup have run before a test reads or taps text.
     */
    private static View screen(Activity activity) {
        idle();
        return activity.getWindow().getDecorView();
    }

    @Test
    public void theBillingScreenListsThePlansARefusedPurchaseLeavesTheUserUnsubscribedAndAPaidOneSubscribes() throws Exception {
        Robolectric.buildActivity(AcyMain.class).setup();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<AcySetting> settings = Robolectric.buildActivity(AcySetting.class).setup();
        // Tapping this settings row starts BillingActivity for a result; building BillingActivity
        // from that captured intent gives it the same extras the app would pass.
        tap(screen(settings.get()), app.getString(R.string.str_thread_num));
        Intent intent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        List<String> shown = texts(screen(billing));
        // The plan labels end in a space, so they must match exactly; printing the whole text list
        // as the message shows what was there when the check fails.
        assertTrue(shown.toString(), shown.containsAll(List.of("Premium week ", "Premium month ", "Premium three months ", "$2.99")));

        // The purchase goes to BillingConnector.purchase, which posts onBillingError, so after
        // idling no plan is owned and the subscription flag stays false.
        tap(screen(billing), "Premium month ");
        idle();
        assertFalse(AppSettings.getInstance().isSubscription());
        for (ProductItem item : plans()) assertFalse(item.isPurchased());

        // Connector and listener are private, so they are reached by reflection; calling
        // onPurchasesCompleted by hand plays a successful purchase of black_month.
        BillingConnector connector = field(BillingActivity.sharedViewModel, "billingClient");
        BillingEventListener listener = field(connector, "listener");
        ProductInfo month = new ProductInfo(Catalogue.find(List.of("black_month")).get(0));
        listener.onPurchasesCompleted(Collections.singletonList(new PurchaseInfo(month)));
        idle();
        assertTrue(AppSettings.getInstance().isSubscription());
        // The month plan sits at index 1 of the product list; once owned, its price text is
        // replaced by free_trial_purchased.
        ProductItem bought = plans().get(1);
        assertTrue(bought.isPurchased());
        assertEquals(app.getString(R.string.free_trial_purchased), bought.getPrice());

        ProductInfo week = new ProductInfo(Catalogue.find(List.of("black_week")).get(0));
        // Reporting the week plan as already owned marks index 0 purchased; the listener is called
        // on the test thread, and the plans are read without idling.
        listener.onPurchasesFetched(Collections.singletonList(new PurchaseInfo(week)));
        assertTrue("an owned plan can't be bought again", plans().get(0).isPurchased());
    }

    @Test
    public void thePremiumScreenShowsThePlansSaysARefusalAndAnswersOkOnlyAfterAPurchase() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        tap(screen(premium), "Test week ");
        View message = premium.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(Activity.RESULT_CANCELED, leave(premium));

        // A fresh screen is built so that nothing from the refused attempt above carries into the
        // paid case.
        premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle();
        // Two reflective steps: the activity's private billingManager, then that manager's private
        // listener.
        BillingManager.BillingListener listener = field(field(premium, "billingManager"), "listener");
        // A test_week purchase is fed straight to the listener; the screen should then show
        // purchasedLabel and answer RESULT_OK on leaving.
        listener.onPurchasesUpdated(Collections.singletonList(new Purchase("{\"productId\":\"test_week\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "")));
        assertTrue(texts(screen(premium)).contains(app.getString(R.string.purchasedLabel)));
        assertEquals(Activity.RESULT_OK, leave(premium));
    }

    @SuppressWarnings("unchecked")
    private static List<ProductItem> plans() {
        // Reads the list held by the static shared view model, so it reflects whichever
        // BillingActivity last filled it; because the cast is unchecked, a wrong element type only
        // fails once an item is used.
        return (List<ProductItem>) BillingActivity.sharedViewModel.products.getValue();
    }

    /** Taps the toolbar's up arrow and gives the result the screen set. */
    private static int leave(PremiumActivity premium) {
        // The up arrow is found as an ImageButton inside the toolbar; clicking it must finish the
        // screen, so the result code read afterwards is the final one.
        find(premium.findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertTrue(premium.isFinishing());
        return shadowOf(premium).getResultCode();
    }

    @Test
    public void removeAdsShowsTheFivePlansAfterTheTipAndAPurchaseIsRefused() throws Exception {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        // Registers a service for the billing bind intent in Robolectric's package manager, so
        // that when AcyRemoveAd binds with that intent it resolves to a service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND"), service);
        AcyRemoveAd removeAd = Robolectric.buildActivity(AcyRemoveAd.class).setup().get();
        // Advances the paused looper three seconds so the delayed tip dialog is showing before its
        // yes button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(latestDialog(), app.getString(R.string.yes));
        idle();
        List<String> shown = texts(screen(removeAd));
        for (int plan : new int[]{R.string.subOneWeek, R.string.subOneMonth, R.string.subThreeMonth, R.string.subSixMonth, R.string.subOneYear}) {
            assertTrue(shown.toString(), shown.contains(app.getString(plan)));
        }
        tap(screen(removeAd), app.getString(R.string.subOneYear));
        // One more looper second lets the refusal dialog appear; its text must include
        // subed_failure, and the subscription flag must stay false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(latestDialog()).contains(app.getString(R.string.subed_failure)));
        assertFalse(AppSettings.getInstance().isSubscription());
    }
}
