/*
 * Shows a CouponList as coupon cards, each with the merchant's logo and admin name, the coupon
 * text, an expiry date and a discount value. onCreateViewHolder inflates the past or the active
 * card layout depending on isPast. onBindViewHolder fills the card: it looks up the merchant in
 * CampaignStore by UUID and reformats the expiration string. Taps go into one shared
 * PublishSubject, which callers read through observeClicks.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CampaignStore;
import app.offers.CouponList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Merchant;

public class ActiveCouponAdapter extends RecyclerView.Adapter<ActiveCouponAdapter.ActiveCouponViewHolder> {

    private CouponList coupons;
    private Context context;
    /**
     * Every bound row's click listener emits into this one subject, so one subscriber sees taps
     * from all rows; a PublishSubject drops any tap emitted while nothing is subscribed.
     */
    private final PublishSubject<Coupon> clickSubject = PublishSubject.create();
    private boolean isPast = false;

    public ActiveCouponAdapter(Context context, CouponList couponsList) {
        this.context = context;
        this.coupons = couponsList;

        isPast = false;
    }

    @Override
    public int getItemCount() {
        return coupons == null ? 0 : coupons.size();
    }

    @NonNull
    @Override
    public ActiveCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored; the layout comes from the value of isPast at the moment the holder
        // is created.
        View view;
        if(isPast){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.past_coupon_layout, parent, false);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.active_coupon_layout, parent, false);

        }

        return new ActiveCouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ActiveCouponViewHolder holder, int position) {

        Coupon coupon = coupons.get(position);
        // Starts as an empty Merchant so the name and logo reads below have an object when no UUID
        // matches.
        Merchant merchant = new Merchant();
        if(isPast){
            // MULTIPLY blends the background image with the grey colour, dimming the card.
            holder.backgroundView.setColorFilter(ContextCompat.getColor(context, R.color.grey_light3), PorterDuff.Mode.MULTIPLY);

        }

        if(coupon != null){

            // Find the coupon's merchant; an empty merchant is used when none matches
            if(CampaignStore.getMerchants() != null && CampaignStore.getMerchants().size() > 0){
                for(Merchant merchantEl : CampaignStore.getMerchants()){
                    // Matching is by UUID against the store's merchant list. The first match wins,
                    // so duplicate UUIDs resolve to the earliest entry.
                    if(merchantEl.getUuid().equals(coupon.getMerchantUuid())){
                        merchant = merchantEl;
                        break;
                    }
                }
            }

            // A null or empty preview URL falls back to the bundled grey logo; DATA disk caching
            // stores the downloaded source bytes, not the resized result.
            if(!TextUtils.isEmpty(merchant.getImagePreview())){
                Glide.with(context).load(merchant.getImagePreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);

            }


            holder.titleView.setText(merchant.getAdminName());

            if(!isPast){
                // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.descriptionView.setText(Html.fromHtml(coupon.getInnerText(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.descriptionView.setText(Html.fromHtml(coupon.getInnerText()));
                }
            }

            // Both formatters use the device's default locale and time zone; the stored expiration
            // is read as year-month-day hour:minute and shown as day/month/year, dropping the
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Stays null when the parse fails, and then no date is shown rather than today's.
            Date inputDate = null;
            try {
                inputDate = sdf.parse(coupon.getExpiration());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

            if(isPast){
                // The format string gets the reformatted date as its argument, or an empty string
                // when parsing failed.
                holder.dateView.setText(String.format(context.getString(R.string.cos_coupon_expired_date), inputDate!=null ? sdf2.format(inputDate) : ""));

            }else{
                holder.dateView.setText(String.format(context.getString(R.string.cos_coupon_date), inputDate!=null ? sdf2.format(inputDate) : ""));

            }

            // The discount is joined to the euro resource text by string concatenation, so a
            // discount of 5 shows as 5 followed by that text.
            holder.valueView.setText(coupon.getDiscount() + context.getResources().getString(R.string.euro));

            // The listener captures this row's coupon and is replaced on each bind, so a recycled
            // holder emits the coupon it now shows.
            holder.itemView.setOnClickListener(v -> clickSubject.onNext(coupon));
        }

    }

    /**
     * cache() subscribes to the subject when its first subscriber arrives and replays every click
     * seen since then to later subscribers; each call returns a new cached stream.
     */
    public Observable<Coupon> observeClicks() {
        return clickSubject.cache();
    }

    public class ActiveCouponViewHolder extends RecyclerView.ViewHolder{
        private ImageView logoView;
        private TextView titleView;
        private TextView valueView;
        private TextView dateView;
        private TextView descriptionView;
        private ImageView backgroundView;


        /**
         * Looks up each card view once per holder; backgroundView is only changed for past
         * coupons.
         */
        public ActiveCouponViewHolder(@NonNull View itemView) {
            super(itemView);
            backgroundView = itemView.findViewById(R.id.iv_past_coupon_background);
            logoView = itemView.findViewById(R.id.iv_active_coupon);
            titleView =  itemView.findViewById(R.id.tv_active_coupons_title);
            valueView =  itemView.findViewById(R.id.tv_active_coupons_value);
            dateView = itemView.findViewById(R.id.tv_active_coupons_date);
            descriptionView = itemView.findViewById(R.id.tv_active_coupons_description);
        }
    }
}
