package jp.co.prilevia.chronos.purchase;

import store.billing.model.ResultCode;

import java.util.List;

// JSONデータ型として渡す
public final class NativePurchaseResponse {
    public int purchaseResult = ResultCode.Success.code;
    public List<NativeProduct> products = null; // 商品情報
    public String errorCode = ""; // 購入時のエラーコード
    //    JSON シリアライズする

    public void clear() {
        // After clear the result reads as ApiError until set, unlike the field's initial Success.
        purchaseResult = ResultCode.ApiError.code;
        products = null;
        errorCode = "";
    }

    public void setPurchaseResult(ResultCode purchaseResult) {
        this.purchaseResult = purchaseResult.code;
    }

    public int getPurchaseResult() { return this.purchaseResult; }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The list reference is stored as given.
     */
    public void setProducts(List<NativeProduct> products) {
        this.products = products;
    }
}
