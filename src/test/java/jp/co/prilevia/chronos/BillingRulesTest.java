/*
 * Tests BillingBridge's package-visible rules directly on the bridge that UnityHost launched. They
 * cover how a store result and a purchase become a reply result and a product state, how response
 * codes are mapped and described, and when pending purchases are dropped. The first four tests
 * call bridge methods and set bridge.state by hand. The last two go through
 * ChronosPurchaseBridge's entry points and read the reply, so they also depend on the
 * one-reply-per-call rule that UnityHost enforces.
 */
package jp.co.prilevia.chronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import java.util.Collections;

import jp.co.prilevia.chronos.purchase.ChronosPurchaseBridge;
import jp.co.prilevia.chronos.purchase.NativeProduct;
import store.billing.model.ProductState;
import store.billing.model.ResultCode;
import store.billing.unity.BillingBridge.BridgeState;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules in BillingBridge that the entry points rest on. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest extends UnityHost {
    /**
     * Builds the BillingResult the library would deliver; it serves both as the store's answer and
     * as input to the mapping tests.
     */
    static BillingResult code(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** The store's JSON marks a pending payment with purchaseState 4. */
    static Purchase purchase(String productId, int purchaseState, boolean acknowledged) throws JSONException {
        // orderId is fixed at GPA.1 and the token at t, so tests can check which fields reach the
        // product; the signature is not examined here.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"t\","
                + "\"purchaseState\":" + purchaseState + ",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    @Test
    public void handlePurchaseResultMapsCodesToResultAndState() throws JSONException {
        int sale = ProductState.Sale.code, failed = ProductState.Failed.code;
        // Each row holds a response code, a purchase or null, the expected reply result and the
        // expected product state. A cancel gives Success with state Cancelled, and OK without a
        // purchase gives Success with state Failed, so the reply result alone does not tell a
        // bought item from a failed one.
        Object[][] cases = {
                {BillingResponseCode.OK, purchase("gem_100", 0, false), ResultCode.Success, ProductState.Purchased.code},
                {BillingResponseCode.OK, purchase("gem_100", 4, false), ResultCode.Success, ProductState.Pending.code},
                {BillingResponseCode.OK, null, ResultCode.Success, failed},
                {BillingResponseCode.USER_CANCELED, null, ResultCode.Success, ProductState.Cancelled.code},
                {BillingResponseCode.SERVICE_UNAVAILABLE, null, ResultCode.ServiceUnavailable, sale},
                {BillingResponseCode.SERVICE_TIMEOUT, null, ResultCode.ConnectionFailure, sale},
                {BillingResponseCode.ITEM_UNAVAILABLE, null, ResultCode.Success, failed},
                {BillingResponseCode.ITEM_ALREADY_OWNED, null, ResultCode.AlreadyOwned, sale},
                {BillingResponseCode.DEVELOPER_ERROR, null, ResultCode.PurchasingUnavailable, sale},
        };
        for (Object[] c : cases) {
            // A fresh product per row, so no row inherits the state an earlier row set.
            NativeProduct gem = new NativeProduct("gem_100", 0);
            String name = "code " + c[0] + (c[1] == null ? "" : " state " + ((Purchase) c[1]).getPurchaseState());
            assertEquals(name, c[2], bridge.handlePurchaseResult(code((int) c[0], "m"), (Purchase) c[1], gem));
            assertEquals(name, c[3], gem.getProductState());
            // Only failures record a reason, in the form BillingResponseCode,code,message: the
            // ITEM_ALREADY_OWNED row gives BillingResponseCode,7,m.
            if ((int) c[0] != BillingResponseCode.OK)
                assertEquals(name, "BillingResponseCode," + c[0] + ",m", gem.failureReason);
        }
        // Of the nine rows only the state-4 one carries a pending purchase, and exactly one entry
        // is left in pendingPurchases.
        assertEquals(1, bridge.pendingPurchases.size());
    }

    @Test
    public void acknowledgedNonConsumableIsRestoredOnlyInRestore() throws JSONException {
        NativeProduct noAds = new NativeProduct("no_ads", 1);
        // The same acknowledged no_ads purchase gives Sale while the bridge is in Check and
        // Restored while it is in Restore; an unacknowledged one gives Purchased even in Check.
        bridge.state = BridgeState.Check;
        bridge.handlePurchaseResult(code(BillingResponseCode.OK, ""), purchase("no_ads", 0, true), noAds);
        assertEquals(ProductState.Sale.code, noAds.getProductState());
        bridge.state = BridgeState.Restore;
        bridge.handlePurchaseResult(code(BillingResponseCode.OK, ""), purchase("no_ads", 0, true), noAds);
        assertEquals(ProductState.Restored.code, noAds.getProductState());
        // transactionId comes from the purchase's orderId.
        assertEquals("GPA.1", noAds.transactionId);
        bridge.state = BridgeState.Check;
        NativeProduct unacknowledged = new NativeProduct("no_ads", 1);
        bridge.handlePurchaseResult(code(BillingResponseCode.OK, ""), purchase("no_ads", 0, false), unacknowledged);
        assertEquals(ProductState.Purchased.code, unacknowledged.getProductState());
    }

    @Test
    public void toResultCodeMapsEachStoreCode() {
        // ITEM_UNAVAILABLE maps to SomeProductsUnavailable here, while handlePurchaseResult above
        // gives Success with state Failed for the same code, so a purchase reports this code
        // differently from the other calls.
        Object[][] cases = {
                {BillingResponseCode.SERVICE_TIMEOUT, ResultCode.ConnectionFailure},
                {BillingResponseCode.FEATURE_NOT_SUPPORTED, ResultCode.PurchasingUnavailable},
                {BillingResponseCode.ITEM_ALREADY_OWNED, ResultCode.AlreadyOwned},
                {BillingResponseCode.USER_CANCELED, ResultCode.Success},
                {BillingResponseCode.SERVICE_UNAVAILABLE, ResultCode.ServiceUnavailable},
                {BillingResponseCode.ITEM_UNAVAILABLE, ResultCode.SomeProductsUnavailable},
                {BillingResponseCode.ERROR, ResultCode.ApiError},
        };
        for (Object[] c : cases)
            assertEquals("code " + c[0], c[1], bridge.toResultCode(code((int) c[0], "")));
    }

    @Test
    public void describeResultLeavesOutAMissingDebugMessage() {
        // The debug message follows a comma; a null message drops both, leaving
        // BillingResponseCode,7.
        assertEquals("BillingResponseCode,7,m", bridge.describeResult(code(7, "m")));
        assertEquals("BillingResponseCode,7", bridge.describeResult(code(7, null)));
    }

    @Test
    public void aCallBeforeThePreviousReplyGetsApiError() {
        // The main looper does not run between the two calls, so the check arrives while the
        // purchase's answer is still queued, and its reply carries ApiError.
        initialize(PRODUCTS);
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("gem_100", "abc");
        ChronosPurchaseBridge._ChronosPurchaseCheckUnverifiedTransaction();
        assertEquals(ResultCode.ApiError.code, result(reply()));
    }

    @Test
    public void checkCancelsPendingProductsThatTheStoreNoLongerLists() throws JSONException {
        initialize(PRODUCTS);
        // onPurchasesUpdated is called directly, so the bridge holds a pending no_ads purchase
        // that PlayStore never recorded and queryPurchases will not list. The loop checks the
        // cancel once with an empty store list and once with an unrelated gem_100 purchase in it.
        for (boolean otherPurchaseListed : new boolean[] {false, true}) {
            bridge.onPurchasesUpdated(code(BillingResponseCode.OK, ""), Collections.singletonList(purchase("no_ads", 4, false)));
            assertEquals(ProductState.Pending.code, bridge.findProduct("no_ads").getProductState());
            if (otherPurchaseListed)
                buy("gem_100");
            ChronosPurchaseBridge._ChronosPurchaseCheckUnverifiedTransaction();
            JsonObject reply = reply();
            assertEquals(ProductState.Cancelled.code, state(reply, "no_ads"));
            // The check empties pendingPurchases, so the second pass starts from the same state as
            // the first.
            assertTrue(bridge.pendingPurchases.isEmpty());
        }
    }
}
