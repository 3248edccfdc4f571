/*
 * Bridges Unity game code to Google Play Billing, keeping a catalogue of products and reporting
 * outcomes back to Unity as JSON. Public entry points check the bridge state, set the state that
 * names the operation in flight, and pass the work to runWhenReady. That method runs the work at
 * once if the BillingClient is connected, or else after a successful connection. Play callbacks
 * for product details, purchase updates and consumption update the shared NativeProduct list and
 * the single shared purchaseResponse. Most paths end in sendResponse, which serialises that
 * response, moves the state back, clears per-call fields and calls the Unity object and method
 * given to initialize. activity must be set before initialize, and every entry point except
 * forceConsumePurchases returns ApiError unless the state is Ready.
 */
package store.billing.unity;

import store.billing.model.BillingApi;
import store.billing.model.ProductState;
import store.billing.model.ProductType;
import store.billing.model.ResultCode;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.co.prilevia.chronos.purchase.NativeProduct;
import jp.co.prilevia.chronos.purchase.NativePurchaseResponse;
import jp.co.prilevia.chronos.purchase.ProductDefinition;

public final class BillingBridge implements BillingApi, PurchasesUpdatedListener, SkuDetailsResponseListener
{
	/**
	 * Uninitialized lasts until initialize, Initialising covers the first product load, and Ready
	 * means idle. The other values name the operation in flight, which onPurchasesUpdated,
	 * handlePurchaseResult and sendResponse read.
	 */
	public enum BridgeState
	{
		Uninitialized,
		Initialising,
		Ready,
		InitStore,
		Purchase,
		Check,
		Restore,
		Finish
	}

	public Activity activity = null;
	public BillingClient billingClient = null;
	/**
	 * One response object is shared by all operations; it is filled as results arrive, then
	 * serialised and cleared by sendResponse.
	 */
	public NativePurchaseResponse purchaseResponse = new NativePurchaseResponse();
	/**
	 * Catalogue grown by loadProducts, searched by id in findProduct and attached to successful
	 * replies.
	 */
	public ArrayList<NativeProduct> products = new ArrayList<>();

	/**
	 * Product of the purchase in flight; onPurchasesUpdated uses its result as the reply, and
	 * sendResponse resets it to null.
	 */
	public NativeProduct pendingProduct = null;
	/**
	 * Products whose purchases Play reports as not yet purchased; queryPurchases cancels and drops
	 * those no longer listed.
	 */
	public ArrayList<NativeProduct> pendingPurchases = new ArrayList<>();

	public String unityCallbackObject;
	public String unityCallbackMethod;

	/**
	 * When either flag is set, onSkuDetailsResponse reports it in place of product data.
	 */
	public boolean purchasingUnavailable = false;
	public boolean serviceUnavailable = false;
	/**
	 * Set by finishInvalidPurchase so that ITEM_NOT_OWNED on consume counts as success;
	 * sendResponse resets it.
	 */
	public boolean closeInvalidPurchase = false;
	public BridgeState state = BridgeState.Uninitialized;

	public void initialize(String[] productsJson, String unityCallbackObject, String unityCallbackMethod)
	{
		// A second initialize while initialised or busy replies ApiError through the callback
		// names kept from before.
		if (state != BridgeState.Uninitialized) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		// Stored before the activity check so the error below can still reach Unity.
		this.unityCallbackObject = unityCallbackObject;
		this.unityCallbackMethod = unityCallbackMethod;

		if (activity == null) {
			purchaseResponse.setErrorCode("setActivity not called.");
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		// The client is built once and is reused if initialize runs again after a failed first
		// load; this object receives its purchase updates.
		if (billingClient == null)
			{
			BillingClient.Builder builder = BillingClient.newBuilder(activity);
			builder.enablePendingPurchases();
			builder.setListener(this);
			billingClient = builder.build();
		}

		// Initialising makes sendResponse move to Ready only if the product load succeeds, and
		// otherwise back to Uninitialized.
		state = BridgeState.Initialising;
		runWhenReady(() -> queryProductsOnInit(productsJson));
	}

	public void checkPurchases()
	{
		if (!isReady()) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		state = BridgeState.Check;
		runWhenReady(() -> runCheckPurchases());
	}

	public void purchaseProduct(String productId, String payload) {
		if (!isReady()) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		pendingProduct = findProduct(productId);
		if (pendingProduct == null) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		// isAvailable is true only for products returned by the latest product details query.
		if (!pendingProduct.isAvailable) {
			purchaseResponse.setPurchaseResult(ResultCode.SomeProductsUnavailable);
			sendResponse();
			return;
		}

		state = BridgeState.Purchase;

		try {
			runWhenReady(() -> launchPurchaseFlow(payload));
			return;
		} catch (Exception e) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}
	}

	private void launchPurchaseFlow(String payload) {
		BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
		flowParams.setSkuDetails(pendingProduct.getSkuDetails());

		// An empty or null payload is rejected by throwing. purchaseProduct's catch turns that into
		// ApiError when runWhenReady runs the action at once.
		if (payload != null && payload.length() > 0) {
			// The account id is the MD5 digest of the payload's bytes written as 32 lowercase hex
			// digits, with each byte padded to two, so byte 0x0A gives "0a" and not "a". If MD5 is
			// missing, the decimal String hashCode is used instead.
			String userId;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(payload.getBytes());
				byte[] digest = md.digest();
				StringBuilder sb = new StringBuilder(32);
				for (byte b : digest) {
					int value = b & 0xFF;
					if (value < 16)
						sb.append('0');
					sb.append(Integer.toHexString(value));
				}
				userId = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				userId = Integer.toString(payload.hashCode());
			}

			flowParams.setObfuscatedAccountId(userId);
		} else {
			throw new IllegalArgumentException();
		}

		// Nothing is sent to Unity here; the outcome arrives later in onPurchasesUpdated.
		billingClient.launchBillingFlow(activity, flowParams.build());
	}

	public void finishInvalidPurchase(String productId) {
		// Must be set before finishPurchase, since every reply path of finishPurchase ends in
		// sendResponse, which clears the flag.
		closeInvalidPurchase = true;
		finishPurchase(productId);
	}

	public void finishPurchase(String productId) {
		if (!isReady()) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		NativeProduct product = findProduct(productId);
		if (product == null) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		state = BridgeState.Finish;

		// Only a consumable in Purchased state is consumed with Play; any other product is cleared
		// locally and reported as Success at once.
		if (product.productType == ProductType.Consumable.code &&
			product.getProductState() == ProductState.Purchased.code) {
			runWhenReady(() -> consumeProduct(product));
		} else {
			product.clear();
			purchaseResponse.setPurchaseResult(ResultCode.Success);
			purchaseResponse.setProducts(products);
			sendResponse();
		}
	}

	public void restorePurchases() {
		if (!isReady()) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		state = BridgeState.Restore;

		runWhenReady(() -> queryPurchasesAfterReady());
	}

	public void initStore(String[] productsJson) {
		if (!isReady()) {
			purchaseResponse.setPurchaseResult(ResultCode.ApiError);
			sendResponse();
			return;
		}

		state = BridgeState.InitStore;
		runWhenReady(() -> queryProductsOnStore(productsJson));
	}

	public void forceConsumePurchases() {
		// Unlike the other entry points, this checks no bridge state and sets none.
		runWhenReady(() -> forceConsumeAll());
	}

	private void forceConsumeAll() {
		Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		consumeFirstPurchase(result.getPurchasesList());
	}

	/**
	 * The loop stops at the first PURCHASED entry or ends with index equal to the size; for states
	 * [PENDING, PURCHASED] it consumes index 1. With no such entry, or an empty list, it replies
	 * Success with the products.
	 */
	public final void consumeFirstPurchase(List<Purchase> list) {
		if (list.size() != 0) {
			int index;
			for (index = 0; index < list.size(); index++) {
				Purchase purchase = list.get(index);
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					break;
				}
			}

			if (index < list.size()) {
				consumePurchase(list, index);
				return;
			}
		}

		purchaseResponse.setPurchaseResult(ResultCode.Success);
		purchaseResponse.setProducts(products);
		sendResponse();
	}

	public final void consumePurchase(List<Purchase> list, int index) {
		Purchase purchase = list.get(index);

		ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
		consumeParams.setPurchaseToken(purchase.getPurchaseToken());

		// The callback removes the consumed entry from this same list and calls
		// consumeFirstPurchase again, so purchases are consumed one after another, not in
		// parallel.
		billingClient.consumeAsync(consumeParams.build(),
				(result, token) -> onForceConsumeResponse(purchase, list, index, result, token));
	}

	/**
	 * Only the purchase matching pendingProduct sets the reply's result; other purchases for known
	 * products just update those products. A null list applies the response code alone to
	 * pendingProduct.
	 */
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
	{
		ResultCode result = ResultCode.ApiError;
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (pendingProduct != null &&
					pendingProduct.getProductId().equals(purchase.getSku()))
					result = handlePurchaseResult(billingResult, purchase, pendingProduct);
				else {
					NativeProduct product = findProduct(purchase.getSku());
					if (product != null)
						handlePurchaseResult(billingResult, purchase, product);
				}
			}
		} else {
			if (pendingProduct != null)
				result = handlePurchaseResult(billingResult, null, pendingProduct);
		}

		// -2 – The requested feature is not supported by the Play Store on the current device.
		// -1 – Play Store service is not connected now - potentially transient state.
		//  0 – Success.
		//  1 – User pressed back or canceled a dialog.
		//  2 – Network connection is down.
		//  3 – Billing API version is not supported for the type requested.
		//  4 – Requested product is not available for purchase.
		//  5 – Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Developer console.
		//  6 – Fatal error during the API action.
		//  7 – Failure to purchase since item is already owned.
		//  8 – Failure to consume since item is not owned.
		switch (state) {
			// Replies only during Purchase, Check or Restore; in any other state the products
			// change but nothing is sent to Unity.
			case Purchase:
			case Check:
			case Restore:
				purchaseResponse.setPurchaseResult(result);
				if (result != ResultCode.Success) {
					purchaseResponse.setErrorCode(describeResult(billingResult));
				} else {
					purchaseResponse.setProducts(products);
				}

				sendResponse();
				break;
		}
	}

	/**
	 * On OK the consumed entry is removed from the shared list and the scan starts again from the
	 * first entry. If no catalogue product matches, the chain stops and reports toResultCode of an
	 * OK result, which falls to ApiError.
	 */
	private void onForceConsumeResponse(Purchase purchase, List<Purchase> list, int index, @NonNull BillingResult billingResult, String purchaseToken) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			NativeProduct product = findProduct(purchase.getSku());
			if (product != null) {
				product.clear();

				list.remove(index);
				consumeFirstPurchase(list);
			} else {
				purchaseResponse.setPurchaseResult(toResultCode(billingResult));
				purchaseResponse.setErrorCode(describeResult(billingResult));
				sendResponse();
			}
		}
	}

	/**
	 * Every product is first marked unavailable, so products missing from the details stay
	 * unavailable. The two flags take precedence over the response code.
	 */
	@Override
	public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> details)
	{
		for (NativeProduct product : products)
			product.isAvailable = false;

		int responseCode = result.getResponseCode();

		if (purchasingUnavailable) {
			purchaseResponse.setPurchaseResult(ResultCode.PurchasingUnavailable);
		} else if (serviceUnavailable) {
			purchaseResponse.setPurchaseResult(ResultCode.ServiceUnavailable);
		} else if (responseCode == BillingResponseCode.OK) {
			// Each returned SKU's metadata is copied onto the catalogue product with the same id,
			// which then becomes purchasable.
			for (SkuDetails sku : details) {
				NativeProduct product = findProduct(sku.getSku());
				product.setProductMetadata(sku);
				product.isAvailable = true;
			}

			purchaseResponse.setPurchaseResult(ResultCode.Success);
			purchaseResponse.setProducts(products);
		} else {
			purchaseResponse.setPurchaseResult(toResultCode(result));
			purchaseResponse.setErrorCode(describeResult(result));
		}

		sendResponse();
	}

	/**
	 * ITEM_NOT_OWNED counts as success only while closeInvalidPurchase is set, so a purchase Play
	 * no longer holds can still be closed.
	 */
	private void onConsumeResponse(@NonNull NativeProduct product, @NonNull BillingResult billingResult, String purchaseToken) {
		final int responseCode = billingResult.getResponseCode();

		if (responseCode == BillingClient.BillingResponseCode.OK) {
			product.clear();
			purchaseResponse.setPurchaseResult(ResultCode.Success);
			purchaseResponse.setProducts(products);
		} else if (closeInvalidPurchase && responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
			product.clear();
			purchaseResponse.setPurchaseResult(ResultCode.Success);
			purchaseResponse.setProducts(products);
		} else {
			purchaseResponse.setPurchaseResult(toResultCode(billingResult));
			purchaseResponse.setErrorCode(describeResult(billingResult));
		}

		sendResponse();
	}

	/**
	 * Both loaders do the same work; the state the caller set, Initialising or InitStore, decides
	 * how sendResponse moves the state afterwards.
	 */
	private void queryProductsOnInit(String[] productsJson) {
		loadProducts(productsJson);
	}

	private void queryProductsOnStore(String[] productsJson) {
		loadProducts(productsJson);
	}

	/**
	 * Parses each JSON string into a ProductDefinition and appends ids not yet in products. Type
	 * code 0 is Consumable, 1 is NonConsumable and any other value is Subscription, so 5 becomes
	 * Subscription. A Subscription stops the load with ApiError before any query, though earlier
	 * entries have already been added.
	 */
	public final void loadProducts(String[] productsJson) {
		Gson gson = new Gson();
		List<String> skuList = new ArrayList<>(productsJson.length);
		ProductType productType;
    	for (String p : productsJson) {
			ProductDefinition productDef = gson.fromJson(p, ProductDefinition.class);
			if (ProductType.Consumable.code == productDef.productType)
				productType = ProductType.Consumable;
			else if (ProductType.NonConsumable.code == productDef.productType)
				productType = ProductType.NonConsumable;
			else
				productType = ProductType.Subscription;

			if (findProduct(productDef.productId) == null) {
				NativeProduct product = new NativeProduct(productDef.productId, productDef.productType);
				products.add(product);
			}

			switch (productType) {
				case Consumable:
				case NonConsumable:
					skuList.add(productDef.productId);
					break;
				default:
					purchaseResponse.setPurchaseResult(ResultCode.ApiError);
					sendResponse();
					return;
			}
		}

		// One asynchronous INAPP details query covers all collected ids; this object receives the
		// result in onSkuDetailsResponse.
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList);
		params.setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(), this);
	}

	private void queryPurchasesAfterReady() {
		queryPurchases();
	}

	/**
	 * Serves both Check and Restore. Every listed purchase for a known product goes through
	 * handlePurchaseResult with the query's result, then the pending list is reconciled and
	 * Success is sent with the products.
	 */
	public final void queryPurchases() {
		Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		BillingResult billingResult = result.getBillingResult();
		List<Purchase> list = result.getPurchasesList();

		for(Purchase purchase : list) {
			NativeProduct product = findProduct(purchase.getSku());
			if (product != null)
				handlePurchaseResult(billingResult, purchase, product);
		}

		// remove from pending list
		if (pendingPurchases.size() > 0) {
			if (list.size() > 0) {
				// Pending products missing from the list are cancelled and removed; index--
				// revisits the slot the next element shifted into. With [A, B] and only B listed,
				// A is removed at 0, index goes to -1 and then 0, and B is checked.
				for (int index = 0; index < pendingPurchases.size(); index++) {
					NativeProduct product = pendingPurchases.get(index);
					boolean found = false;
					for (Purchase purchase: list) {
						if (product.getProductId().equals(purchase.getSku())) {
							found = true;
							break;
						}
					}

					if (!found) {
						product.cancelPending();
						pendingPurchases.remove(index);
						index--;
					}
				}
			} else {
				// With nothing listed, every pending product still in Pending state is cancelled
				// and the list is emptied.
				for (NativeProduct product : pendingPurchases) {
					if (product.getProductState() == ProductState.Pending.code)
						product.cancelPending();
				}
				pendingPurchases.clear();
			}
		}

		purchaseResponse.setPurchaseResult(ResultCode.Success);
		purchaseResponse.setProducts(products);
		sendResponse();
	}

	private void runCheckPurchases() {
		queryPurchases();
	}

	/**
	 * Turns a Play response, with an optional purchase, into the product's state and failure
	 * reason, and returns the ResultCode for the reply. Cancellation and item errors return
	 * Success because the outcome is carried on each product.
	 */
	public final ResultCode handlePurchaseResult(@NonNull BillingResult billingResult, @Nullable Purchase purchase, NativeProduct product)
	{
		ResultCode result = ResultCode.ApiError;

		switch (billingResult.getResponseCode()) {
			case BillingResponseCode.OK:
				result = ResultCode.Success;

				if (purchase != null) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// A consumable always becomes Purchased, so finishPurchase will consume
						// it. An acknowledged non-consumable becomes Restored only during Restore,
						// an unacknowledged one becomes Purchased, and other types keep their
						// state.
						if (product.productType == ProductType.Consumable.code) {
							product.setProductState(ProductState.Purchased);
							product.setPurchaseData(purchase);
						} else if (product.productType == ProductType.NonConsumable.code) {
							if (purchase.isAcknowledged()) {
								if (state == BridgeState.Restore) {
									product.setProductState(ProductState.Restored);
									product.setPurchaseData(purchase);
								}
							} else {
								product.setProductState(ProductState.Purchased);
								product.setPurchaseData(purchase);
							}
						}

						pendingPurchases.remove(product);
					} else {
						// Consider referencing getPendingPurchases().
						product.setProductState(ProductState.Pending);
						pendingPurchases.add(product);
					}
				} else {
					// OK without a purchase object marks the product Failed while the reply stays
					// Success.
					product.setProductState(ProductState.Failed);
				}
				break;
			case BillingResponseCode.USER_CANCELED:
				result = ResultCode.Success;
				product.setProductState(ProductState.Cancelled);
				product.failureReason = describeResult(billingResult);
				break;
			case BillingResponseCode.SERVICE_UNAVAILABLE:
				/*
				 * Indicates that there are no Network connection. Request could not be initiated.
				 * This error response is not returned for a user in-initiated cancellation.
				 */
				result = ResultCode.ServiceUnavailable;
				product.failureReason = describeResult(billingResult);
				break;
			case BillingResponseCode.SERVICE_TIMEOUT:
			case BillingResponseCode.SERVICE_DISCONNECTED:
				result = ResultCode.ConnectionFailure;
				product.failureReason = describeResult(billingResult);
				break;
			case BillingResponseCode.FEATURE_NOT_SUPPORTED:
			case BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingResponseCode.ERROR:
			case BillingResponseCode.ITEM_NOT_OWNED:
				result = ResultCode.Success;
				product.setProductState(ProductState.Failed);
				product.failureReason = describeResult(billingResult);
				break;
			// default sits before ITEM_ALREADY_OWNED, which case order does not affect; any
			// unlisted code yields PurchasingUnavailable.
			default:
				result = ResultCode.PurchasingUnavailable;
				product.failureReason = describeResult(billingResult);
				break;
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				result = ResultCode.AlreadyOwned;
				product.failureReason = describeResult(billingResult);
				break;
		}

		return result;
	}

	private void consumeProduct(NativeProduct product) {
		doConsumeProduct(product);
	}

	/**
	 * Consumes with the token stored on the product; the reply is sent from onConsumeResponse.
	 */
	public final void doConsumeProduct(@NonNull NativeProduct product) {
		ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
		consumeParams.setPurchaseToken(product.purchaseToken);

		billingClient.consumeAsync(consumeParams.build(),
				(result, token) -> onConsumeResponse(product, result, token));
	}

	/**
	 * Linear search by exact id; the first match wins, and null means the id is unknown.
	 */
	@Nullable
	public final NativeProduct findProduct(String productId) {
		for(NativeProduct item : products)
			if (item.getProductId().equals(productId))
				return item;
		return null;
	}

	/**
	 * Runs the action synchronously when connected; otherwise it runs inside the setup callback,
	 * and a failed setup replies with the mapped code. A dropped connection is not handled here,
	 * but the next call reconnects because the client is then not ready.
	 */
	public final void runWhenReady(@NonNull final Runnable action) {
		if (billingClient.isReady()) {
			action.run();
		} else {
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					final int responseCode = billingResult.getResponseCode();

					if (responseCode == BillingClient.BillingResponseCode.OK) {
						action.run();
					} else {
						purchaseResponse.setPurchaseResult(toResultCode(billingResult));
						purchaseResponse.setErrorCode(describeResult(billingResult));
						sendResponse();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {
					// Try to restart the connection on the next request to
					// Google Play by calling the startConnection() method.
				}
			});
		}
	}

	/**
	 * USER_CANCELED maps to Success; OK and every unlisted code, such as ERROR, map to ApiError.
	 */
	public final ResultCode toResultCode(BillingResult billingResult) {
		switch (billingResult.getResponseCode()) {
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				return ResultCode.ConnectionFailure;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return ResultCode.PurchasingUnavailable;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return ResultCode.AlreadyOwned;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				return ResultCode.Success;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				return ResultCode.ServiceUnavailable;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return ResultCode.SomeProductsUnavailable;
			default:
				return ResultCode.ApiError;
		}
	}

	/**
	 * Builds "BillingResponseCode,<code>" plus ",<debug message>" when present, so code 7 with
	 * message "Item owned" gives "BillingResponseCode,7,Item owned".
	 */
	public final String describeResult(BillingResult result) {
		StringBuilder sb = new StringBuilder(32);
		sb.append("BillingResponseCode,");
		sb.append(result.getResponseCode());
		String msg = result.getDebugMessage();
		if (msg != null) {
			sb.append(",");
			sb.append(msg);
		}
		return sb.toString();
	}

	public final boolean isReady() { return state == BridgeState.Ready; }

	public final void sendResponse()
	{
		// Serialised first, because the response is cleared below before the message is sent.
		String jsonResponse = new Gson().toJson(purchaseResponse);
		// A failed first load returns to Uninitialized so initialize can be retried; any other
		// state except Uninitialized goes back to Ready.
		if (state == BridgeState.Initialising) {
			if (purchaseResponse.getPurchaseResult() != ResultCode.Success.code) {
				state =  BridgeState.Uninitialized;
			} else {
				state = BridgeState.Ready;
			}
		} else if (state != BridgeState.Uninitialized) {
			state = BridgeState.Ready;
		}

		pendingProduct = null;
		purchaseResponse.clear();
		closeInvalidPurchase = false;

		// UnitySendMessage passes the JSON string to the named method on the named Unity object.
		UnityPlayer.UnitySendMessage(unityCallbackObject, unityCallbackMethod, jsonResponse);
	}
}
