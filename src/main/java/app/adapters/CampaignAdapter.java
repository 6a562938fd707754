/*
 * Turns a CampaignList into RecyclerView rows, loading each campaign's logo with Glide and setting
 * its title, plus subtitle, message and a new badge in vertical mode. The vertical flag picks both
 * the layout inflated and the views the holder looks up, so binding must follow the same flag. Row
 * taps push the bound Campaign into one PublishSubject, exposed through clicks().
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import app.offers.CampaignList;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;

public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder> {

    private Context context;
    private CampaignList campaigns;
    /**
     * Read by both onCreateViewHolder and onBindViewHolder; the constructor sets it false and no
     * shown code changes it.
     */
    private boolean vertical = false;
    private final PublishSubject<Campaign> clickSubject = PublishSubject.create();

    public CampaignAdapter(Context context, CampaignList campaigns) {
        this.context    = context;
        this.campaigns  = campaigns;
        this.vertical   = false;
    }

    @Override
    public int getItemCount() {
        if(campaigns == null)
            return 0;

        return campaigns.size();
    }

    public class CampaignViewHolder extends RecyclerView.ViewHolder {
        private TextView title,
                subtitle,
                message;
        private ImageView logo,
                newBadge;

        /**
         * Horizontal holder: subtitle, message and newBadge stay null, so binding must not touch
         * them unless vertical is true.
         */
        public CampaignViewHolder(View itemView) {
            super(itemView);

            logo        = itemView.findViewById(R.id.iv_campaign_logo);
            title       = itemView.findViewById(R.id.tv_campaign_title);
        }

        public CampaignViewHolder(View itemView, boolean vertical) {
            super(itemView);

            logo        = itemView.findViewById(R.id.iv_campaign_logo);
            title       = itemView.findViewById(R.id.tv_campaign_title);
            newBadge    = itemView.findViewById(R.id.iv_campaign_new);

            if(vertical) {
                subtitle    = itemView.findViewById(R.id.tv_campaign_subtitle);
                message     = itemView.findViewById(R.id.tv_campaign_message);
            }
        }
    }


    @NonNull
    @Override
    public CampaignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(!vertical) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_recycler, parent, false);
            return new CampaignViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_recycler_vertical, parent, false);
            return new CampaignViewHolder(view, true);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull CampaignAdapter.CampaignViewHolder holder, int position) {
        // campaigns is non-null here because getItemCount returns 0 for a null list, so no row is
        // bound.
        Campaign campaign =     campaigns.get(position);

        if(campaign != null){
            if(!TextUtils.isEmpty(campaign.getLogoUrl())) {
                Glide.with(context).load(campaign.getLogoUrl())
                        .transform(new CenterCrop(), new RoundedCorners(4))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(holder.logo);
            }else{
                // Loading the default drawable replaces whatever logo a recycled row last showed.
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logo);
            }
            holder.title.setText(campaign.getTitle());
            // Only holders built with vertical true have subtitle, message and newBadge looked up.
            if(vertical) {
                holder.subtitle.setText(campaign.getSubtitle());
                holder.message.setText(campaign.getMessage());
                // Visibility is set in both branches so a recycled row does not keep the previous
                // campaign's badge state.
                if(campaign.isNew()){
                    holder.newBadge.setVisibility(View.VISIBLE);
                }else{
                    holder.newBadge.setVisibility(View.GONE);
                }
            }

            // Set on every bind so the listener captures this position's campaign rather than the
            // one the recycled row showed before.
            holder.itemView.setOnClickListener(view -> this.clickSubject.onNext(campaign));
        }
    }

    public Observable<Campaign> clicks(){
        // cache() subscribes to the subject on its first subscriber and replays from then on; taps
        // emitted before that are not kept. Each call returns a separate cached Observable.
        return clickSubject.cache();
    }
}
