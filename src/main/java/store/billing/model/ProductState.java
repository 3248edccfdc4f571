/*
 * Lists the states a product can be in during billing, each with a fixed integer code.
 */
package store.billing.model;

public enum ProductState
{
	Sale(0),
	Purchasing(1),
	Purchased(2),
	Cancelled(3),
	NeedReverify(4),
	Unsettled(5),
	Deferred(6),
	Failed(7),
	Pending(8),
	Restored(9);

	public final int code;
	private ProductState(int code) { this.code = code; }
}
