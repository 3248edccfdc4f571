/*
 * Tests each launcher activity and each Unity entry point the way Unity calls them, starting from
 * the app and the store that UnityHost sets up before every test. Entry points are called through
 * ChronosPurchaseBridge, and each call is followed by exactly one reply(), which drains the main
 * looper and parses the JSON sent to Unity. Leaving out that pairing shifts every later reply by
 * one. Payments go through buy(), which approves one beforehand. storePurchases() reads
 * PlayStore's purchases directly, to check what the store still holds after a finish or a consume.
 */
package jp.co.prilevia.chronos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import jp.co.prilevia.chronos.purchase.ChronosPurchaseBridge;
import store.billing.model.BillingApi;
import store.billing.model.ProductState;
import store.billing.model.ResultCode;
import store.billing.unity.BillingBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test per activity and per Unity entry point, each through ChronosPurchaseBridge as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest extends UnityHost {
    /**
     * Result codes as plain numbers, the form they take in the reply's purchaseResult.
     */
    static final int SUCCESS = ResultCode.Success.code;
    static final int API_ERROR = ResultCode.ApiError.code;

    /**
     * Checks that the activity's purchaser is the one ChronosPurchaseBridge calls and that it is
     * bound to that activity, then that destroying the activity releases billing.
     */
    private void assertRegisteredThenReleased(ActivityController<? extends Activity> activity, BillingApi purchaser) {
        assertSame(purchaser, ChronosPurchaseBridge._purchaser);
        BillingBridge registered = (BillingBridge) purchaser;
        assertSame(activity.get(), registered.activity);
        // Initialize first, so the bridge has a BillingClient to release.
        assertEquals(SUCCESS, result(initialize(PRODUCTS)));
        // The client is kept before destroy, which sets the field to null, so its readiness can
        // still be checked afterwards.
        BillingClient client = registered.billingClient;
        activity.destroy();
        assertNull(registered.billingClient);
        assertFalse(client.isReady());
    }

    @Test
    public void unityActivityRegistersItsBridgeAndEndsBillingOnDestroy() {
        // Built directly rather than launched; its setup replaces the purchaser that the launcher
        // registered in launchApp, which the assertSame on _purchaser confirms.
        ActivityController<ChronosUnityActivity> unity = Robolectric.buildActivity(ChronosUnityActivity.class).setup();
        assertRegisteredThenReleased(unity, unity.get()._purchaser);
    }

    @Test
    public void launchedFcmActivityRegistersItsBridgeAndEndsBillingOnDestroy() {
        // app is the launcher activity from UnityHost; the cast holds only while the manifest
        // launches ChronosUnityFcmActivity.
        assertRegisteredThenReleased(app, ((ChronosUnityFcmActivity) app.get())._purchaser);
    }

    @Test
    public void initializeLibraryRepliesEachProductsListing() {
        // unlisted has a definition but no PlayStore listing.
        JsonObject reply = initialize(GEM, NO_ADS, "{\"productId\":\"unlisted\",\"productType\":0}");
        assertEquals(SUCCESS, result(reply));
        JsonObject gem = product(reply, "gem_100");
        // The gem_100 listing's title is 100 Gems followed by a parenthesized suffix, and the
        // reply carries it without the suffix; the no_ads title has no suffix and passes
        // unchanged.
        assertEquals("100 Gems", gem.get("title").getAsString());
        // Price is the whole units of price_amount_micros: 120000000 gives 120, and for no_ads
        // 1990000 gives 1, with the fraction dropped.
        assertEquals(120, gem.get("price").getAsLong());
        assertEquals("JPY", gem.get("currencyCode").getAsString());
        assertEquals("¥120", gem.get("priceString").getAsString());
        assertTrue(gem.get("isAvailable").getAsBoolean());
        JsonObject noAds = product(reply, "no_ads");
        assertEquals("No Ads", noAds.get("title").getAsString());
        assertEquals(1, noAds.get("price").getAsLong());
        // A product with no listing still appears in the reply, marked unavailable, rather than
        // being left out.
        assertFalse(product(reply, "unlisted").get("isAvailable").getAsBoolean());
        // The product's internal fields never reach Unity.
        for (String hidden : new String[] {"productType", "_skuDetails", "purchaseToken", "payload"})
            assertFalse(hidden, gem.has(hidden));
    }

    @Test
    public void initializeLibraryRejectsASubscriptionARepeatAndNoActivity() {
        // A productType 2 definition fails the whole call. The clean call after it succeeds, so
        // the failed call left nothing initialized, and a second successful initialize is refused.
        assertEquals(API_ERROR, result(initialize(GEM, "{\"productId\":\"vip\",\"productType\":2}")));
        assertEquals(SUCCESS, result(initialize(PRODUCTS)));
        assertEquals(API_ERROR, result(initialize(PRODUCTS)));
        // A bridge that was given no activity replies ApiError, with the text shown below in
        // errorCode.
        ChronosPurchaseBridge.SetPurchaser(new BillingBridge());
        JsonObject reply = initialize(PRODUCTS);
        assertEquals(API_ERROR, result(reply));
        assertEquals("setActivity not called.", reply.get("errorCode").getAsString());
    }

    @Test
    public void initializeStoreReloadsDefinitionsAndListings() throws Exception {
        initialize(GEM);
        // The same productId is relisted at 150000000 micros; the reply shows the listing
        // replaced, at price 150.
        PlayStore.list("{\"productId\":\"gem_100\",\"title\":\"100 Gems\",\"price_amount_micros\":150000000}");
        // Both definitions are passed now, so InitializeStore also adds no_ads, which
        // initialize(GEM) left out.
        ChronosPurchaseBridge._ChronosPurchaseInitializeStore(PRODUCTS, PRODUCTS.length);
        JsonObject reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(150, product(reply, "gem_100").get("price").getAsLong());
        assertTrue(product(reply, "no_ads").get("isAvailable").getAsBoolean());
    }

    @Test
    public void purchaseIsCancelledUnpaidAndPurchasedPaidForTheHashedAccount() {
        initialize(PRODUCTS);
        // No payment is approved, so the flow ends with USER_CANCELED; the reply still reports
        // Success, with gem_100 Cancelled.
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("gem_100", "abc");
        JsonObject reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Cancelled.code, state(reply, "gem_100"));

        reply = buy("gem_100");
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Purchased.code, state(reply, "gem_100"));
        JsonObject gem = product(reply, "gem_100");
        // The receipt is the Base64 of the purchase's JSON.
        JsonObject receipt = JsonParser.parseString(new String(
                Base64.getDecoder().decode(gem.get("receipt").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
        // The account id that reaches the store is a 32-hex-digit hash of the payload abc, not abc
        // itself.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", receipt.get("obfuscatedAccountId").getAsString());
        assertEquals(receipt.get("orderId").getAsString(), gem.get("transactionId").getAsString());
    }

    @Test
    public void purchaseRejectsNotReadyUnknownUnavailableEmptyPayloadAndOwned() {
        // Before InitializeLibrary, a purchase gets ApiError.
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("gem_100", "abc");
        assertEquals(API_ERROR, result(reply()));
        initialize(GEM, NO_ADS, "{\"productId\":\"unlisted\",\"productType\":0}");
        // An unknown id gives ApiError, a defined but unlisted one gives SomeProductsUnavailable,
        // and an empty payload gives ApiError.
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("unknown", "abc");
        assertEquals(API_ERROR, result(reply()));
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("unlisted", "abc");
        assertEquals(ResultCode.SomeProductsUnavailable.code, result(reply()));
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("gem_100", "");
        assertEquals(API_ERROR, result(reply()));
        // Once bought, no_ads stays owned, so the store refuses a second purchase and its debug
        // message appears in errorCode.
        buy("no_ads");
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("no_ads", "abc");
        JsonObject reply = reply();
        assertEquals(ResultCode.AlreadyOwned.code, result(reply));
        assertEquals("BillingResponseCode,7,Item already owned.", reply.get("errorCode").getAsString());
    }

    /**
     * This queryPurchases answers at once, so no looper run is needed before reading.
     */
    private List<Purchase> storePurchases() {
        return bridge.billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    @Test
    public void finishPurchaseConsumesAConsumableAndClearsANonConsumable() {
        initialize(PRODUCTS);
        buy("gem_100");
        buy("no_ads");
        // Finishing gem_100 consumes it and returns it to Sale.
        ChronosPurchaseBridge._ChronosPurchaseFinishPurchase("gem_100");
        JsonObject reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Sale.code, state(reply, "gem_100"));
        // Finishing no_ads clears its transactionId, but the store keeps the purchase, so
        // afterwards storePurchases lists only no_ads.
        ChronosPurchaseBridge._ChronosPurchaseFinishPurchase("no_ads");
        reply = reply();
        assertEquals(ProductState.Sale.code, state(reply, "no_ads"));
        assertEquals("", product(reply, "no_ads").get("transactionId").getAsString());
        assertEquals(1, storePurchases().size());
        assertEquals("no_ads", storePurchases().get(0).getSku());
    }

    @Test
    public void finishInvalidPurchaseTakesItemNotOwnedAsSuccess() {
        initialize(PRODUCTS);
        buy("gem_100");
        // Consumed elsewhere: the store no longer has it.
        bridge.billingClient.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(storePurchases().get(0).getPurchaseToken()).build(), (result, token) -> {});
        // The consume is already done; running the looper delivers its ignored callback now
        // instead of during the next reply().
        shadowOf(getMainLooper()).idle();
        ChronosPurchaseBridge._ChronosPurchaseFinishPurchase("gem_100");
        JsonObject reply = reply();
        // FinishPurchase reports the store's ITEM_NOT_OWNED as ApiError with
        // BillingResponseCode,8. FinishInvalidPurchase takes the same answer as Success and resets
        // the state to Sale.
        assertEquals(API_ERROR, result(reply));
        assertEquals("BillingResponseCode,8,Item not owned.", reply.get("errorCode").getAsString());
        ChronosPurchaseBridge._ChronosPurchaseFinishInvalidPurchase("gem_100");
        reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Sale.code, state(reply, "gem_100"));
    }

    /** A paid purchase whose reply was lost: the app starts again with a new bridge. */
    private void buyThenRestartApp(String productId) {
        initialize(PRODUCTS);
        buy(productId);
        // Destroying the app releases the old bridge, and the new activity registers a fresh one
        // that has no record of the purchase, so initialize reports Sale even though the store
        // owns it. The inherited bridge field still points at the released bridge, so callers of
        // this helper use only the entry points.
        app.destroy();
        Robolectric.buildActivity(ChronosUnityFcmActivity.class).setup();
        assertEquals(ProductState.Sale.code, state(initialize(PRODUCTS), productId));
    }

    @Test
    public void checkUnverifiedTransactionSetsStatesFromTheStore() {
        buyThenRestartApp("gem_100");
        // Check reads the store's purchases, finds the unconsumed gem_100 and reports it Purchased
        // with a transactionId.
        ChronosPurchaseBridge._ChronosPurchaseCheckUnverifiedTransaction();
        JsonObject reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Purchased.code, state(reply, "gem_100"));
        assertFalse(product(reply, "gem_100").get("transactionId").getAsString().isEmpty());
    }

    @Test
    public void restoreRestoresAnAcknowledgedNonConsumable() throws Exception {
        buyThenRestartApp("no_ads");
        // Restore only restores acknowledged non-consumables (see BillingRulesTest), so the
        // purchase is acknowledged in PlayStore first.
        PlayStore.acknowledge("no_ads");
        ChronosPurchaseBridge._ChronosPurchaseInitiateRestore();
        JsonObject reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Restored.code, state(reply, "no_ads"));
    }

    @Test
    public void forceConsumePurchasesConsumesEveryPurchase() {
        initialize(PRODUCTS);
        buy("gem_100");
        buy("no_ads");
        // Force consume ignores the product type: no_ads is consumed too, and the store ends
        // empty.
        ChronosPurchaseBridge._ChronosPurchaseForceConsumePurchases();
        JsonObject reply = reply();
        assertEquals(SUCCESS, result(reply));
        assertEquals(ProductState.Sale.code, state(reply, "gem_100"));
        assertEquals(ProductState.Sale.code, state(reply, "no_ads"));
        assertTrue(storePurchases().isEmpty());
    }

    @Test
    public void simulateSettersReplaceTheNextListingReply() {
        initialize(PRODUCTS);
        // Each flag replaces the listing reply only while it is set; clearing both returns
        // InitializeStore to Success.
        ChronosPurchaseBridge._ChronosPurchaseSetSimulatePurchasingUnavailable(true);
        ChronosPurchaseBridge._ChronosPurchaseInitializeStore(PRODUCTS, PRODUCTS.length);
        assertEquals(ResultCode.PurchasingUnavailable.code, result(reply()));
        ChronosPurchaseBridge._ChronosPurchaseSetSimulatePurchasingUnavailable(false);
        ChronosPurchaseBridge._ChronosPurchaseSetSimulateServiceUnavailable(true);
        ChronosPurchaseBridge._ChronosPurchaseInitializeStore(PRODUCTS, PRODUCTS.length);
        assertEquals(ResultCode.ServiceUnavailable.code, result(reply()));
        ChronosPurchaseBridge._ChronosPurchaseSetSimulateServiceUnavailable(false);
        ChronosPurchaseBridge._ChronosPurchaseInitializeStore(PRODUCTS, PRODUCTS.length);
        assertEquals(SUCCESS, result(reply()));
    }
}
