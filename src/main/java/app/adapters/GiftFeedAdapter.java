/*
 * Fills one shared row layout from each CampaignRecord, reading a different part of the record for
 * each status, and shows or hides the new badge. A campaign whose extra-fields JSON has type telco
 * takes its logo, title and click from the CCMS offer in CampaignStore with the same session UUID,
 * and then returns early. Every other bound row ends by setting a listener that emits the record
 * into a PublishSubject, which observeClicks exposes.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CampaignStore;
import app.config.JsonUtils;
import app.offers.CampaignRecord;
import app.offers.CcmsOffer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

import ly.warp.sdk.R;

import org.json.JSONObject;

/**
 * Gift feed with three record kinds: status 1 for campaigns, 2 for details and 3 for offers. Each
 * is shown with its logo and title.
 */
public class GiftFeedAdapter extends RecyclerView.Adapter<GiftFeedAdapter.GiftFeedViewHolder>{

    private ArrayList<CampaignRecord> items;
    private Context context;
    /**
     * Shared by all rows; a tap made before anything subscribes is lost.
     */
    private final PublishSubject<CampaignRecord> clickSubject = PublishSubject.create();

    public GiftFeedAdapter(Context context, ArrayList<CampaignRecord> items) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public GiftFeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_merged_gifts_recycler, parent, false);

        return new GiftFeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GiftFeedViewHolder holder, int position) {

        CampaignRecord record = items.get(position);
        // Only campaign rows show the new badge; it is hidden first so recycled rows lose it.
        holder.newBadgeView.setVisibility(View.GONE);

        if(record != null && record.getStatus() == 1){

            // A null result is handled below the same way as a non-telco campaign.
            JSONObject body = JsonUtils.parseObject(record.getCampaign().getExtraFields());

            // optString reads the type as text; only an exact, case-sensitive telco match takes
            // the offer path.
            if(body != null && body.has("type") && body.optString("type").equals("telco")){

                // Telco campaigns are shown through their matching offer; without a match the row is blank
                for(CcmsOffer offer : CampaignStore.getCcmsOffers()){
                    // Offers are matched on session UUID, and the first matching offer is used.
                    if(offer.getSessionUuid().equals(record.getCampaign().getSessionUuid())){
                        if(!TextUtils.isEmpty(offer.getLogoUrl())) {
                            // The 4-pixel corner radius is applied after the centre crop.
                            Glide.with(context).load(offer.getLogoUrl()).transform(new CenterCrop(), new RoundedCorners(4)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
                        }else{
                            Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

                        }

                        holder.titleView.setText(offer.getTitle());

                        // This listener emits the campaign record, not the offer, and the return
                        // skips the general listener at the end.
                        holder.itemView.setOnClickListener(v -> clickSubject.onNext(record));
                        return;

                    }
                }
                // With no matching offer the row is left blank and inert, as a new holder is, so a
                // recycled holder keeps nothing of the row it showed before.
                holder.titleView.setText("");
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);
                holder.itemView.setOnClickListener(null);
                return;

            }else{

                // Non-telco campaigns take their logo and title from the campaign itself.
                if(!TextUtils.isEmpty(record.getCampaign().getLogoUrl())) {
                    Glide.with(context).load(record.getCampaign().getLogoUrl()).transform(new CenterCrop(), new RoundedCorners(4)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
                }else{
                    Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

                }

                holder.titleView.setText(record.getCampaign().getTitle());

                // The badge is set both ways here.
                if(record.getCampaign().isNew()){
                    holder.newBadgeView.setVisibility(View.VISIBLE);
                }else{
                    holder.newBadgeView.setVisibility(View.GONE);

                }


            }



        }else if(record != null && record.getStatus() == 2){

            // Details are a pair: the second value is the image URL, and the first is used as the
            // title below.
            if(!TextUtils.isEmpty(record.getDetails().getSecond())) {
                Glide.with(context).load(record.getDetails().getSecond()).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(record.getDetails().getFirst());
        }else if(record != null && record.getStatus() == 3){

            if(!TextUtils.isEmpty(record.getOffer().getLogoUrl())) {
                // Offer logos get no crop or rounding, unlike campaign logos.
                Glide.with(context).load(record.getOffer().getLogoUrl()).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(record.getOffer().getTitle());
        }

        // Reached for every record except telco campaigns, which return earlier; it emits the
        // record this holder now shows.
        holder.itemView.setOnClickListener(v -> clickSubject.onNext(record));
    }

    public Observable<CampaignRecord> observeClicks() {
        // Each call wraps the subject in a new cached stream that starts listening when its first
        // subscriber arrives and replays earlier clicks to later ones.
        return clickSubject.cache();
    }

    public class GiftFeedViewHolder extends RecyclerView.ViewHolder{
        private ImageView logoView;
        private TextView titleView;
        private ImageView newBadgeView;

        /**
         * Looks up the logo, title and badge views once per holder.
         */
        public GiftFeedViewHolder(@NonNull View itemView) {
            super(itemView);

            logoView = itemView.findViewById(R.id.iv_campaign_logo);
            titleView =  itemView.findViewById(R.id.tv_campaign_title);
            newBadgeView =  itemView.findViewById(R.id.iv_campaign_new);
        }
    }
}
