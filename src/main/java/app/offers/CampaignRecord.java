/*
 * Mutable holder that pairs a campaign with a StringTriple of details, a CcmsOffer and an integer
 * status. All four are set and read through plain accessors that do no validation.
 */
package app.offers;

import ly.warp.sdk.io.models.Campaign;

/**
 * Holder for a campaign with details and offer; status starts at 0, other fields null until set.
 */
public class CampaignRecord {
    private int status = 0;
    private StringTriple details;
    private Campaign campaign;
    private CcmsOffer offer;

    /**
     * Any int is stored as given; no range of status values is enforced here.
     */
    public void setStatus(int value) {
        status = value;
    }

    public void setCampaign(Campaign value) {
        campaign = value;
    }

    public int getStatus() {
        return status;
    }

    public StringTriple getDetails() {
        return details;
    }

    public void setDetails(StringTriple details) {
        this.details = details;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setOffer(CcmsOffer offer) {
        this.offer = offer;
    }

    public CcmsOffer getOffer() {
        return offer;
    }
}
