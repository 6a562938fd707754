/*
 * Mutable holder that ties a campaign to a coupon and an integer status. Status starts at 0, and
 * coupon and campaign stay null until their setters run.
 */
package app.offers;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Coupon;

public class CampaignState {
    private int status = 0;
    private Coupon coupon;
    private Campaign campaign;

    public void setStatus(int value) {
        status = value;
    }

    public void setCoupon(Coupon value) {
        coupon = value;
    }

    public void setCampaign(Campaign value) {
        campaign = value;
    }

    public int getStatus() {
        return status;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public Campaign getCampaign() {
        return campaign;
    }
}
