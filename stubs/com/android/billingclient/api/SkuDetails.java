// Stand-in for the Play Billing library (version 3 API), which is not served here: see PlayStore.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, read from the store's JSON: productId, type, title, description, price,
 * price_amount_micros, original_price_micros (the price itself when absent), price_currency_code.
 */
public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    /**
     * Only the original price has a micros getter here: the library's getPriceAmountMicros and
     * getType are absent.
     */
    public long getOriginalPriceAmountMicros() {
        return json.optLong("original_price_micros", json.optLong("price_amount_micros"));
    }
}
