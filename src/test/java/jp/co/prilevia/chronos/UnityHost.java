/*
 * Sets up each test. Before every test, launchApp resets PlayStore, lists gem_100 and no_ads,
 * launches the manifest's launcher activity and keeps the bridge it registers. Replies are read
 * from Robolectric's log under UnityPlayer.TAG: reply() runs the main looper, checks that exactly
 * one entry was added since the last read, and parses the JSON part. A test must therefore call
 * reply() once after each entry point that answers; the helpers initialize and buy do this
 * themselves.
 */
package jp.co.prilevia.chronos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.PlayStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.co.prilevia.chronos.purchase.ChronosPurchaseBridge;
import store.billing.unity.BillingBridge;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Android starts the app's launcher activity; the tests then call the plug-in as Unity does. */
public abstract class UnityHost {
    static final String GEM = "{\"productId\":\"gem_100\",\"productType\":0}";
    static final String NO_ADS = "{\"productId\":\"no_ads\",\"productType\":1}";
    static final String[] PRODUCTS = {GEM, NO_ADS};

    ActivityController<? extends Activity> app;
    BillingBridge bridge;
    /**
     * Counts the UnityPlayer.TAG entries already accounted for. It starts at the count after
     * launch, so anything logged during setup is not taken as a reply.
     */
    private int replies;

    @Before
    public void launchApp() throws Exception {
        // PlayStore's listings and purchases are static, so each test clears them first.
        PlayStore.reset();
        PlayStore.list("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 Gems (Chronos)\","
                + "\"price\":\"¥120\",\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}");
        PlayStore.list("{\"productId\":\"no_ads\",\"type\":\"inapp\",\"title\":\"No Ads\","
                + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        app = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // The purchaser that the launched activity registered during setup; tests reach its
        // package-visible members through this field.
        bridge = (BillingBridge) ChronosPurchaseBridge._purchaser;
        replies = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
    }

    /** Lets the billing library answer, then reads the one reply that reached Unity. */
    JsonObject reply() {
        shadowOf(getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // A call that sent no reply, or two, fails here.
        assertEquals("one reply a call", ++replies, logs.size());
        String message = logs.get(replies - 1).msg;
        // The log message is a prefix, then a colon and a space, then the JSON; parsing starts
        // after the first such separator.
        return JsonParser.parseString(message.substring(message.indexOf(": ") + 2)).getAsJsonObject();
    }

    static int result(JsonObject reply) {
        return reply.get("purchaseResult").getAsInt();
    }

    static JsonObject product(JsonObject reply, String productId) {
        for (JsonElement product : reply.getAsJsonArray("products"))
            if (product.getAsJsonObject().get("productId").getAsString().equals(productId))
                return product.getAsJsonObject();
        // Fails with the whole reply, so a missing product shows what was sent.
        throw new AssertionError(productId + " not in " + reply);
    }

    static int state(JsonObject reply, String productId) {
        return product(reply, productId).get("productState").getAsInt();
    }

    JsonObject initialize(String... products) {
        // PurchaseManager and OnNativeResponse are the Unity object and method that the replies
        // are addressed to.
        ChronosPurchaseBridge._ChronosPurchaseInitializeLibrary(products, products.length, "PurchaseManager", "OnNativeResponse");
        return reply();
    }

    /** The user pays, by the test's own approval, and the purchase flow runs. */
    JsonObject buy(String productId) {
        // Without this approval the payment is refused and the flow ends with USER_CANCELED.
        PlayStore.approvePayment();
        ChronosPurchaseBridge._ChronosPurchaseInitiatePurchase(productId, "abc");
        return reply();
    }
}
