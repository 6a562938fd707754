/*
 * Wraps one callback so that it can be passed as a single object. Each constructor stores at most
 * one target, and the getters return it. Only StringCallback, OfferEvent, OfferListEvent,
 * CouponRetrievedEvent and FlagHolder have fields and getters.
 */
package app.core;

import app.offers.BooleanToggle;
import app.offers.CouponRetrievedEvent;
import app.offers.FlagHolder;
import app.offers.MapHolder;
import app.offers.MessageSink;
import app.offers.OfferEvent;
import app.offers.OfferListEvent;
import app.offers.StateListener;
import app.offers.StringCallback;

/**
 * Holder to return single object for callback.
 */
public class ModuleHolder {
    private StringCallback stringCallback;
    private CouponRetrievedEvent couponRetrievedEvent;
    private FlagHolder flagHolder;
    private OfferEvent offerEvent;
    private OfferListEvent offerListEvent;

    public ModuleHolder(StringCallback target) {
        super();
        stringCallback = target;
    }

    public ModuleHolder(OfferEvent target) {
        super();
        offerEvent = target;
    }

    public ModuleHolder(OfferListEvent target) {
        super();
        offerListEvent = target;
    }

    public ModuleHolder(CouponRetrievedEvent target) {
        super();
        couponRetrievedEvent = target;
    }

    /**
     * Stores nothing, so every getter on this holder returns null; the same holds for the
     * MapHolder, BooleanToggle and MessageSink constructors.
     */
    public ModuleHolder(StateListener target) {
        super();
    }

    public ModuleHolder(MapHolder target) {
        super();
    }

    public ModuleHolder(FlagHolder target) {
        super();
        flagHolder = target;
    }

    public ModuleHolder(BooleanToggle target) {
        super();
    }

    public ModuleHolder(MessageSink target) {
        super();
    }

    public StringCallback getStringCallback() {
        return stringCallback;
    }

    public CouponRetrievedEvent getCouponRetrievedEvent() {
        return couponRetrievedEvent;
    }

    public FlagHolder getFlagHolder() {
        return flagHolder;
    }

    public OfferEvent getOfferEvent() {
        return offerEvent;
    }

    public OfferListEvent getOfferListEvent() {
        return offerListEvent;
    }
}
