/*
 * Mutable holder that ties a campaign to a CcmsOffer and an integer status through plain setters
 * and getters, with no checks on the stored values.
 */
package app.offers;

import ly.warp.sdk.io.models.Campaign;

/**
 * Like CampaignRecord without details: status starts at 0, campaign and offer null until set.
 */
public class CampaignSnapshot {
    private int status = 0;
    private Campaign campaign;
    private CcmsOffer offer;

    /**
     * Any int is accepted; no range is enforced.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public int getStatus() {
        return status;
    }

    public Campaign getCampaign() {
        return this.campaign;
    }

    public void setOffer(CcmsOffer offer) {
        this.offer = offer;
    }

    public CcmsOffer getOffer() {
        return offer;
    }
}
