/*
 * Works like the plain Unity activity but extends the messaging Unity activity. onCreate creates a
 * BillingBridge, hands it to ChronosPurchaseBridge for the static calls, and attaches this
 * activity. onDestroy ends the billing client connection before the base teardown runs.
 */
package jp.co.prilevia.chronos;

import store.billing.model.BillingApi;
import store.billing.unity.BillingBridge;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.MessagingUnityPlayerActivity;

import jp.co.prilevia.chronos.purchase.ChronosPurchaseBridge;

public class ChronosUnityFcmActivity extends MessagingUnityPlayerActivity {
    public BillingApi _purchaser = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bridge is created and registered once per instance, and the activity reference is
        // refreshed on every onCreate.
        if (_purchaser == null) {
            _purchaser = new BillingBridge();
            ChronosPurchaseBridge.SetPurchaser(_purchaser);
        }
        ((BillingBridge) _purchaser).activity = this;
    }

    @Override
    public void onDestroy() {
        if (_purchaser != null) {
            // Release the billing connection
            BillingBridge bridge = (BillingBridge) _purchaser;
            BillingClient billingClient = bridge.billingClient;
            if (billingClient != null) {
                billingClient.endConnection();
                // The bridge is left without a client after the connection is ended.
                bridge.billingClient = null;
            }
        }
        super.onDestroy();
    }
}
