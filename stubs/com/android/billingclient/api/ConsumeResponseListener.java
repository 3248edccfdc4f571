// Stand-in for the Play Billing library (version 3 API), which is not served here: see PlayStore.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
