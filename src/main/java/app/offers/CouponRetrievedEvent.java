package app.offers;

/**
 * Posted on the EventBus inside a ModuleHolder; it carries no data.
 */
public class CouponRetrievedEvent {
}
