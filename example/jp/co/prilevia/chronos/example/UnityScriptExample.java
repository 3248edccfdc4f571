/*
 * Runs the purchase plug-in end to end inside one JUnit test, so its replies can be read in the
 * order a script would see them. run() prepares the activity and the listings, then sends every
 * entry point through call(). call() runs the entry point, drains the main looper so the billing
 * callbacks posted there fire, and prints the log entries under UnityPlayer.TAG that are new since
 * the previous call. The field printed is the cursor into that log that all calls share, so each
 * reply is printed once, under the call after which it arrived, and a call with no reply prints
 * only its name.
 */
package jp.co.prilevia.chronos.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.co.prilevia.chronos.purchase.ChronosPurchaseBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part and no more. Under Robolectric (the Android host here) it starts the activity
 * that the app's launch intent names, lists two products on the stand-in store, then calls
 * ChronosPurchaseBridge as a Unity script would and prints every reply that reaches
 * UnityPlayer.UnitySendMessage. It approves no payment and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    /**
     * Product definitions in the JSON form ChronosPurchaseBridge takes from Unity; the same array
     * goes to both InitializeLibrary and InitializeStore, with its length passed alongside.
     */
    private static final String[] PRODUCTS = {
            "{\"productId\":\"gem_100\",\"productType\":0}",
            "{\"productId\":\"no_ads\",\"productType\":1}"};
    /**
     * Counts the UnityPlayer.TAG log entries printed so far; call() advances it to the log's size,
     * so nothing is printed twice.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is found from the app's launch intent rather than named, so the example
        // follows whatever the manifest launches; with no launcher activity the intent is null and
        // the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Android starts " + launch.getComponent().getClassName());
        // The tests show that the launched activity registers its purchaser with
        // ChronosPurchaseBridge during setup, and every bridge call below needs that purchaser.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // Prices are given in micros, a millionth of the currency unit: 120000000 is 120 yen, and
        // the reply's price field then reads 120.
        PlayStore.list("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 Gems (Chronos)\","
                + "\"description\":\"A pouch of gems\",\"price\":\"¥120\",\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}");
        PlayStore.list("{\"productId\":\"no_ads\",\"type\":\"inapp\",\"title\":\"No Ads (Chronos)\","
                + "\"description\":\"Removes the ads\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");

        // InitializeLibrary goes first because it names the Unity object and method that replies
        // are addressed to; the tests show that a purchase made before it replies ApiError.
        call("InitializeLibrary", () -> ChronosPurchaseBridge._ChronosPurchaseInitializeLibrary(PRODUCTS, PRODUCTS.length, "PurchaseManager", "OnNativeResponse"));
        call("InitializeStore", () -> ChronosPurchaseBridge._ChronosPurchaseInitializeStore(PRODUCTS, PRODUCTS.length));
        // No payment is approved, so the store refuses the flow and the reply marks gem_100
        // Cancelled.
        call("InitiatePurchase gem_100 (unpaid)", () -> ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("gem_100", "player-42"));
        call("CheckUnverifiedTransaction", ChronosPurchaseBridge::_ChronosPurchaseCheckUnverifiedTransaction);
        call("InitiateRestore", ChronosPurchaseBridge::_ChronosPurchaseInitiateRestore);
        call("FinishPurchase gem_100", () -> ChronosPurchaseBridge._ChronosPurchaseFinishPurchase("gem_100"));
        call("ForceConsumePurchases", ChronosPurchaseBridge::_ChronosPurchaseForceConsumePurchases);
        // The setter sends no reply of its own, so it runs outside call(); its effect shows only
        // in the next listing reply, which reports ServiceUnavailable.
        ChronosPurchaseBridge._ChronosPurchaseSetSimulateServiceUnavailable(true);
        call("SetSimulateServiceUnavailable(true), InitializeStore", () -> ChronosPurchaseBridge._ChronosPurchaseInitializeStore(PRODUCTS, PRODUCTS.length));
        // unknown_item is in no definition, which the tests show makes a purchase reply ApiError.
        call("InitiatePurchase unknown_item", () -> ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase("unknown_item", "player-42"));
    }

    private void call(String name, Runnable unityCall) {
        unityCall.run();
        // The billing library answers on the main thread: let it run.
        shadowOf(getMainLooper()).idle();
        System.out.println("> " + name);
        List<ShadowLog.LogItem> replies = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Prints only the entries added since the last call, starting at printed.
        for (; printed < replies.size(); printed++)
            System.out.println("  " + replies.get(printed).msg);
    }
}
