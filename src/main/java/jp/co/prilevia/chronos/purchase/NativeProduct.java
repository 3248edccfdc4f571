/*
 * Holds one product's store metadata and its latest purchase receipt. The file's own notes mark
 * the transient fields as not serialized to JSON. setProductMetadata fills the display fields from
 * SkuDetails, and setPurchaseData fills the receipt fields from a Purchase. clear and
 * cancelPending reset the receipt fields and the state code.
 */
package jp.co.prilevia.chronos.purchase;

import store.billing.model.ProductState;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;

//商品情報（メタデータ＋レシート）
public final class NativeProduct {
    //  商品情報（メタデータ）
    public String getProductId() { return productId; }

    // デベロッパーページで設定したプロダクトID
    public final String productId;// J: 商品ID  ※コンストラクタで初期化
    //    JSON シリアライズしない
    public final transient int productType;// J: プロダクト種別

    public String title = ""; // 商品名(ローカライズタイトル)
    public String description = ""; // ローカライズ詳細
    public String currencyCode = ""; // 商品価格の通貨（ISO 4217コード）
    public long price = 0; // 商品価格の数值
    public String priceString = ""; // ドルや円などの通貨記号を商品価格に加えた文字列

    // 購入状態
    public int getProductState() { return productState; }
    public void setProductState(ProductState s) { productState = s.code; }
    /**
     * The state is stored as an int code starting at Sale, and setProductState converts the enum
     * to that code.
     */
    public int productState = ProductState.Sale.code;

    //    JSON シリアライズしない
    public transient SkuDetails _skuDetails = null;
    public SkuDetails getSkuDetails() { return _skuDetails; }

    //  商品情報（レシート）
    public String receipt = ""; //購入時のJSONデータ（Base64エンコード済み）
    public String signature = ""; //署名データ
    public String transactionId = ""; //取引ID: GooglePlay：注文ID
    public transient String purchaseToken = ""; //purchaseToken
    //    JSON シリアライズしない
    public transient String payload = ""; //ペイロード
    //    JSON シリアライズする
    public boolean isAvailable = false; // 商品が購入可能な場合は true が格納される
    //    JSON シリアライズする
    public String failureReason = ""; // 購入失敗の原因が格納される

    public NativeProduct(final String productId, final int productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /**
     * clear sets the state to Sale, so Cancelled must be set after it to remain.
     */
    public void cancelPending() {
        clear();
        setProductState(ProductState.Cancelled);
    }

    /**
     * Metadata, isAvailable and the SkuDetails are kept, and only the failure and receipt fields
     * are reset.
     */
    public void clear() {
        failureReason = "";

        signature = "";
        receipt = "";
        transactionId = "";
        purchaseToken = "";
        payload = "";

        setProductState(ProductState.Sale);
    }

    @NonNull
    private String toBase64String(@NonNull final String value) {
        // The Base64 output is ASCII, so reading it back as UTF-8 gives the same characters.
        final byte[] base64Bytes = Base64.encode(value.getBytes(), Base64.NO_WRAP);
        return new String(base64Bytes, StandardCharsets.UTF_8);
    }

// プロダクト単位で各情報を更新
    public void setProductMetadata(final SkuDetails skuDetails) {
        this._skuDetails = skuDetails;

        // This keeps the text before the first " (". For example, "Gem Pack (Game)" becomes "Gem
        // Pack", and a title without one is kept whole.
        this.title = skuDetails.getTitle().split(" \\(")[0];
        this.description = skuDetails.getDescription();
        this.currencyCode = skuDetails.getPriceCurrencyCode();
        // Integer division by 1,000,000 drops the fraction, so 1,220,000 micros gives 1 and
        // 990,000 gives 0. The original price is used, not the current one.
        this.price = skuDetails.getOriginalPriceAmountMicros() / 1_000_000L;
        this.priceString = skuDetails.getPrice();
    }

    public void setPurchaseData(final Purchase purchase) {
        // Only the raw purchase JSON is Base64-encoded, and the signature and IDs are stored as
        // given.
        this.receipt = toBase64String(purchase.getOriginalJson());
        this.signature = purchase.getSignature();
        this.transactionId = purchase.getOrderId();
        this.purchaseToken = purchase.getPurchaseToken();
        this.payload = purchase.getDeveloperPayload();
    }
}
