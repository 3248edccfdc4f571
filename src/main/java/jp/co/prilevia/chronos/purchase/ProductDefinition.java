/*
 * Holds one product definition parsed from Unity's JSON; the public fields take the JSON keys.
 */
package jp.co.prilevia.chronos.purchase;

// Unity から渡される商品定義（JSON）: {"productId":"gem_100","productType":0}
public final class ProductDefinition {
    public String productId;
    public int productType;
}
