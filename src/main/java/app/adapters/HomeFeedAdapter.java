/*
 * Reuses the active-coupon row layout for a mixed list of CampaignState items and fills each row
 * from either a campaign or a coupon, chosen by status. Campaign rows get only a logo and title.
 * Coupon rows also get a description, a reformatted expiration date and a discount value. Every
 * row's tap emits its item into a PublishSubject, read through observeClicks.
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

import app.offers.CampaignState;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ly.warp.sdk.R;

public class HomeFeedAdapter extends RecyclerView.Adapter<HomeFeedAdapter.HomeFeedViewHolder> {

    private ArrayList<CampaignState> items;
    private Context context;
    /**
     * One subject serves all rows; clicks made while nothing is subscribed are dropped.
     */
    private final PublishSubject<CampaignState> clickSubject = PublishSubject.create();

    public HomeFeedAdapter(Context context, ArrayList<CampaignState> items) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public HomeFeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates the active-coupon layout, so the holder looks up that layout's view
        // IDs.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.active_coupon_layout, parent, false);

        return new HomeFeedViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull HomeFeedViewHolder holder, int position) {

        CampaignState item = items.get(position);

        // Status 1 holds a campaign, status 2 a coupon
        if(item!= null && item.getStatus() == 1){
            // Campaign rows have no description, date or value; they are emptied so a recycled
            // holder shows no text left over from a coupon row.
            if(!TextUtils.isEmpty(item.getCampaign().getLogoUrl())) {
                // The image is centre-cropped and then given 4-pixel rounding; a null or empty URL
                // loads the grey fallback instead.
                Glide.with(context).load(item.getCampaign().getLogoUrl()).transform(new CenterCrop(), new RoundedCorners(4)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(item.getCampaign().getTitle());
            holder.descriptionView.setText("");
            holder.dateView.setText("");
            holder.valueView.setText("");
        }else if(item!= null &&  item.getStatus() == 2){
            if(!TextUtils.isEmpty(item.getCoupon().getImage())) {
                // Coupon images are loaded without crop or rounding.
                Glide.with(context).load(item.getCoupon().getImage()).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }

            holder.titleView.setText(item.getCoupon().getName());
            holder.descriptionView.setText(item.getCoupon().getDescription());

            // A parse failure shows no expiration date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date inputDate = null;
            try {
                inputDate = sdf.parse(item.getCoupon().getExpiration());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Only the day, month and four-digit year are kept; the parsed time is dropped.
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

            // On a parse failure the format still runs, with an empty string as its argument.
            holder.dateView.setText(String.format(context.getString(R.string.cos_coupon_date), inputDate!=null ? sdf2.format(inputDate) : ""));
            // String concatenation: a discount of 5 shows as 5 followed by the euro resource text.
            holder.valueView.setText(item.getCoupon().getDiscount() + context.getResources().getString(R.string.euro));
        }

        // Replaced on each bind, so a recycled holder emits the item it now shows.
        holder.itemView.setOnClickListener(v -> clickSubject.onNext(item));
    }

    public Observable<CampaignState> observeClicks() {
        // A new cached stream per call: it subscribes when first used and replays clicks to later
        // subscribers.
        return clickSubject.cache();
    }

    public class HomeFeedViewHolder extends RecyclerView.ViewHolder{
        private ImageView logoView;
        private TextView titleView;
        private TextView valueView;
        private TextView dateView;
        private TextView descriptionView;

        /**
         * Looks up the five row views once per holder.
         */
        public HomeFeedViewHolder(@NonNull View itemView) {
            super(itemView);

            logoView = itemView.findViewById(R.id.iv_active_coupon);
            titleView =  itemView.findViewById(R.id.tv_active_coupons_title);
            valueView =  itemView.findViewById(R.id.tv_active_coupons_value);
            dateView = itemView.findViewById(R.id.tv_active_coupons_date);
            descriptionView = itemView.findViewById(R.id.tv_active_coupons_description);

        }
    }

}
