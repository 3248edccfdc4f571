/*
 * Lists the kinds of store product, each with the integer code used in product definitions.
 */
package store.billing.model;

public enum ProductType
{
	Consumable(0),
	NonConsumable(1),
	Subscription(2);

	public final int code;
	private ProductType(int code) { this.code = code; }
}
