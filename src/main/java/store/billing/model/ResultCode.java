/*
 * Lists the outcomes reported back to the game, each with an integer code that sendResponse
 * compares against.
 */
package store.billing.model;

public enum ResultCode
{
	ApiError(-1),
	Success(0),
	SomeProductsUnavailable(1),
	RestoreCancel(2),
	ConnectionFailure(3),
	PurchasingUnavailable(4),
	ServiceUnavailable(5),
	AlreadyOwned(5);

	public final int code;
	private ResultCode(int code) { this.code = code; }
}
