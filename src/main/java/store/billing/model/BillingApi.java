package store.billing.model;

/**
 * The purchaser that the activities hold and register with ChronosPurchaseBridge. Every caller
 * casts it to BillingBridge, so it declares no members.
 */
public interface BillingApi
{
}
