package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library (version 3 API) and for the store on the device behind it,
 * neither of which is served here; every class of this package in stubs/ belongs to it. The store
 * lives in memory and is shared by every BillingClient, as the device's is: the store's listings
 * and the user's purchases, both empty at start. It answers unpaid: a purchase flow ends
 * USER_CANCELED unless a test's own call to approvePayment came first. Nothing in src/main or the
 * example approves a payment; acknowledge stands for the game's server acknowledging a purchase,
 * and only tests call it. It does not sign purchases: their signature is empty.
 */
public final class PlayStore {
    static final Map<String, SkuDetails> listings = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    private static boolean paymentApproved = false;
    private static int orders = 0;

    private PlayStore() {}

    /** Lists a product, as the developer console does, from its listing's SkuDetails JSON. */
    public static void list(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        listings.put(details.getSku(), details);
    }

    /** For a test's own call only: the user pays in the next purchase flow. */
    public static void approvePayment() {
        paymentApproved = true;
    }

    /** For a test's own call: the game's server acknowledges the user's purchase of the product. */
    public static void acknowledge(String sku) throws JSONException {
        for (int i = 0; i < purchases.size(); i++)
            if (purchases.get(i).getSku().equals(sku))
                purchases.set(i, new Purchase(new JSONObject(purchases.get(i).getOriginalJson())
                        .put("acknowledged", true).toString(), purchases.get(i).getSignature()));
    }

    /** For tests: the store as at start. */
    public static void reset() {
        listings.clear();
        purchases.clear();
        paymentApproved = false;
    }

    static boolean owns(String sku) {
        for (Purchase purchase : purchases)
            if (purchase.getSku().equals(sku))
                return true;
        return false;
    }

    /** Takes an approved payment: a new purchase, PURCHASED and not acknowledged, or null unpaid. */
    static Purchase pay(String packageName, String sku, String accountId) {
        if (!paymentApproved)
            return null;
        paymentApproved = false;
        orders++;
        try {
            // The token is a random UUID and the order ID a running count, unlike the store's own
            // formats.
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + orders)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            purchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean consume(String purchaseToken) {
        return purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }
}
