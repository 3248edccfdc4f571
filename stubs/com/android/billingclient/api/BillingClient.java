// Stand-in for the Play Billing library (version 3 API), which is not served here: see PlayStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to the in-memory store of PlayStore. Callbacks arrive later on the main thread, as the
 * library's do; queryPurchases answers at once.
 */
public final class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, whereas the library's client binds to the Play billing service
     * through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Readiness is set at once, setup always reports OK and onBillingServiceDisconnected is never
     * called here; the library connects asynchronously, and its connection can fail or drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainThread.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus)
            if (PlayStore.listings.containsKey(sku))
                found.add(PlayStore.listings.get(sku));
        mainThread.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * skuType is ignored here and every purchase is returned; the library returns only purchases
     * of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(PlayStore.purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = PlayStore.consume(params.purchaseToken)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        mainThread.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /** The flow's outcome reaches the PurchasesUpdatedListener; the result says it was launched. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase purchase = null;
        BillingResult result;
        if (PlayStore.owns(sku)) {
            result = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned.");
        } else if ((purchase = PlayStore.pay(activity.getPackageName(), sku, params.obfuscatedAccountId)) != null) {
            result = result(BillingResponseCode.OK, "");
        } else {
            result = result(BillingResponseCode.USER_CANCELED, "Payment not approved.");
        }
        List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return result(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, and build() checks neither this call nor the listener; the library's
         * build() throws when either is missing.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
