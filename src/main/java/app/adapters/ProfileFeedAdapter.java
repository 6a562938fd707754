/*
 * Fills a vertical profile row from each CampaignSnapshot, taking the logo, title, subtitle and
 * message from its campaign or its offer depending on status, and sets the new badge on both kinds
 * of row. Every logo gets a centre crop and 4-pixel rounding, or the grey fallback when no URL is
 * given. A tap emits the snapshot into a PublishSubject read through observeClicks.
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

import app.offers.CampaignSnapshot;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

import ly.warp.sdk.R;

/**
 * Profile feed of campaigns (status 1) and offers (status 2), each with a title, subtitle, message
 * and new badge.
 */
public class ProfileFeedAdapter extends RecyclerView.Adapter<ProfileFeedAdapter.ProfileFeedViewHolder>{

    private ArrayList<CampaignSnapshot> items;
    private Context context;
    /**
     * One subject serves all rows; taps made before any subscription are not kept.
     */
    private final PublishSubject<CampaignSnapshot> clickSubject = PublishSubject.create();

    public ProfileFeedAdapter(Context context, ArrayList<CampaignSnapshot> items) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ProfileFeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_recycler_vertical, parent, false);

        return new ProfileFeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileFeedViewHolder holder, int position) {

        // Status 1 reads only getCampaign, and status 2 reads only getOffer.
        CampaignSnapshot item = items.get(position);

       if(item != null && item.getStatus() == 1){
            if(!TextUtils.isEmpty(item.getCampaign().getLogoUrl())) {
                // CenterCrop runs first, so the 4-pixel corners are cut from the cropped image;
                // DATA caching stores the source download on disk.
                Glide.with(context).load(item.getCampaign().getLogoUrl()).transform(new CenterCrop(), new RoundedCorners(4)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(item.getCampaign().getTitle());
            holder.subtitleView.setText(item.getCampaign().getSubtitle());
            holder.messageView.setText(item.getCampaign().getMessage());

            // The badge is set both ways because a recycled holder may still show it from an
            // earlier row.
            if(item.getCampaign().isNew()){
                holder.newBadgeView.setVisibility(View.VISIBLE);
            }else{
                holder.newBadgeView.setVisibility(View.GONE);

            }

        }else if(item != null && item.getStatus() == 2){
            if(!TextUtils.isEmpty(item.getOffer().getLogoUrl())) {
                // Offers get the same crop, rounding and fallback as campaigns.
                Glide.with(context).load(item.getOffer().getLogoUrl()).transform(new CenterCrop(), new RoundedCorners(4)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(item.getOffer().getTitle());
            holder.subtitleView.setText(item.getOffer().getSubtitle());
            holder.messageView.setText(item.getOffer().getMessage());
            // Offer rows never show the new badge.
            holder.newBadgeView.setVisibility(View.GONE);


        }


        // Rebinding replaces the listener, so a recycled row emits its current snapshot; the
        // listener is set even when the status matched neither branch.
        holder.itemView.setOnClickListener(v -> clickSubject.onNext(item));
    }

    public Observable<CampaignSnapshot> observeClicks() {
        // Each call makes a new cached stream that starts listening when its first subscriber
        // arrives and replays earlier taps to later ones.
        return clickSubject.cache();
    }

    public class ProfileFeedViewHolder extends RecyclerView.ViewHolder{
        private ImageView logoView;
        private TextView titleView;
        private ImageView newBadgeView;
        private TextView subtitleView;
        private TextView messageView;

        /**
         * Finds all five row views once, when the holder is created.
         */
        public ProfileFeedViewHolder(@NonNull View itemView) {
            super(itemView);

            logoView = itemView.findViewById(R.id.iv_campaign_logo);
            titleView =  itemView.findViewById(R.id.tv_campaign_title);
            newBadgeView =  itemView.findViewById(R.id.iv_campaign_new);
            subtitleView =  itemView.findViewById(R.id.tv_campaign_subtitle);
            messageView =  itemView.findViewById(R.id.tv_campaign_message);

        }
    }
}
