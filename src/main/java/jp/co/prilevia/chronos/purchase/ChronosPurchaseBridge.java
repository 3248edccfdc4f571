/*
 * Turns static calls into calls on one shared BillingApi, casting it to BillingBridge and passing
 * the arguments on. SetPurchaser must run first, which the activities do in onCreate. Until then
 * _purchaser is null and every forwarder throws NullPointerException. A value that is not a
 * BillingBridge throws ClassCastException.
 */
package jp.co.prilevia.chronos.purchase;

import store.billing.model.BillingApi;
import store.billing.unity.BillingBridge;

public final class ChronosPurchaseBridge {

    /**
     * Holds the most recently registered purchaser. A later SetPurchaser call replaces it for all
     * callers.
     */
    public static BillingApi _purchaser;

    public static void SetPurchaser(BillingApi p) {
        _purchaser = p;
    }

    /**
     * This only sets a flag on the bridge. What the flag changes depends on BillingBridge.
     */
    public static void _ChronosPurchaseSetSimulatePurchasingUnavailable(boolean simulatePurchasingUnavailable) {
        ((BillingBridge) _purchaser).purchasingUnavailable = simulatePurchasingUnavailable;
    }

    public static void _ChronosPurchaseSetSimulateServiceUnavailable(boolean simulateServiceUnavailable) {
        ((BillingBridge) _purchaser).serviceUnavailable = simulateServiceUnavailable;
    }

    public static void _ChronosPurchaseCheckUnverifiedTransaction() {
        ((BillingBridge) _purchaser).checkPurchases();
    }

    public static void _ChronosPurchaseFinishInvalidPurchase(String productId) {
        ((BillingBridge) _purchaser).finishInvalidPurchase(productId);
    }

    public static void _ChronosPurchaseFinishPurchase(String productId) {
        ((BillingBridge) _purchaser).finishPurchase(productId);
    }

    public static void _ChronosPurchaseForceConsumePurchases() {
        ((BillingBridge) _purchaser).forceConsumePurchases();
    }

    /**
     * productCount is ignored, and only the array goes to initialize along with the callback
     * object and method names.
     */
    public static void _ChronosPurchaseInitializeLibrary(String[] productsJson, int productCount, String unityCallbackObject,
                                                         String unityCallbackMethod) {
        ((BillingBridge) _purchaser).initialize(productsJson, unityCallbackObject, unityCallbackMethod);
    }

    /**
     * As with initialize, productCount is not forwarded.
     */
    public static void _ChronosPurchaseInitializeStore(String[] productsJson, int productCount) {
        ((BillingBridge) _purchaser).initStore(productsJson);
    }

    public static void _ChronosPurchaseInitiatePurchase(String productIdentifier, String payload) {
        ((BillingBridge) _purchaser).purchaseProduct(productIdentifier, payload);
    }

    public static void _ChronosPurchaseInitiateRestore() {
        ((BillingBridge) _purchaser).restorePurchases();
    }
}
