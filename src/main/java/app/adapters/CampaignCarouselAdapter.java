/*
 * Shows a CampaignList as carousel cards with a rounded, centre-cropped logo and the campaign
 * title, and passes a tap on a card to subscribers of observeClicks as the tapped Campaign.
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

import app.offers.CampaignList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;

public class CampaignCarouselAdapter extends RecyclerView.Adapter<CampaignCarouselAdapter.CampaignCarouselViewHolder> {

    private CampaignList campaigns;
    private Context context;
    /**
     * One subject serves all cards; clicks made before anything subscribes are not kept.
     */
    private final PublishSubject<Campaign> clickSubject = PublishSubject.create();

    public CampaignCarouselAdapter(Context context, CampaignList campaigns) {
        this.context = context;
        this.campaigns = campaigns;

    }

    @Override
    public int getItemCount() {
        return campaigns == null ? 0 : campaigns.size();
    }

    @NonNull
    @Override
    public CampaignCarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_item, parent, false);

        return new CampaignCarouselViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CampaignCarouselViewHolder holder, int position) {

        Campaign campaign = campaigns.get(position);

        if(campaign != null){

            if(!TextUtils.isEmpty(campaign.getLogoUrl())) {
                // CenterCrop runs before RoundedCorners, so corners with a 10-pixel radius are cut
                // from the already cropped image; a null or empty URL loads the grey logo instead.
                Glide.with(context).load(campaign.getLogoUrl()).transform(new CenterCrop(), new RoundedCorners(10)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(campaign.getTitle());


            // Set again on every bind, so a recycled holder reports the campaign it now shows.
            holder.itemView.setOnClickListener(v -> clickSubject.onNext(campaign));
        }

    }

    public Observable<Campaign> observeClicks() {
        // The cached stream starts listening when its first subscriber arrives and replays earlier
        // clicks to later ones.
        return clickSubject.cache();
    }

    public class CampaignCarouselViewHolder extends RecyclerView.ViewHolder{
        private ImageView logoView;
        private TextView titleView;

        /**
         * Looks up the logo and title views once per holder.
         */
        public CampaignCarouselViewHolder(@NonNull View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.imageView);
            titleView =  itemView.findViewById(R.id.textView);
        }
    }
}
