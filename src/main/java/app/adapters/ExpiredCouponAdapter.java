/*
 * Lists coupons in the expired-coupon layout, showing the matched merchant's name and logo, the
 * coupon's created date as day/month/year, and its discount value. The merchant comes from
 * CampaignStore by UUID; the first match wins, and an empty Merchant is used when nothing matches.
 * Taps emit the coupon into a PublishSubject.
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
import app.offers.CouponList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Merchant;

public class ExpiredCouponAdapter extends RecyclerView.Adapter<ExpiredCouponAdapter.ExpiredCouponViewHolder> {

    private CouponList coupons;
    private Context context;
    /**
     * Each row's click listener emits its coupon here; a PublishSubject keeps nothing for later
     * subscribers.
     */
    private final PublishSubject<Coupon> clickSubject = PublishSubject.create();


    public ExpiredCouponAdapter(Context context, CouponList couponsList) {
        this.context = context;
        this.coupons = couponsList;

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no rows are bound.
        return coupons == null ? 0 : coupons.size();
    }

    @NonNull
    @Override
    public ExpiredCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expired_coupon_layout, parent, false);

        return new ExpiredCouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ExpiredCouponViewHolder holder, int position) {

        Coupon coupon = coupons.get(position);
        // Replaced by the matching merchant below; when nothing matches, this empty object
        // supplies the name and logo URL.
        Merchant merchant = new Merchant();

        if(coupon != null){

            // Find the coupon's merchant; an empty merchant is used when none matches
            if(CampaignStore.getMerchants() != null && CampaignStore.getMerchants().size() > 0){
                for(Merchant merchantEl : CampaignStore.getMerchants()){
                    // Comparison is by merchant UUID, and the break keeps the first matching
                    // entry.
                    if(merchantEl.getUuid().equals(coupon.getMerchantUuid())){
                        merchant = merchantEl;
                        break;
                    }
                }
            }

            holder.titleView.setText(merchant.getAdminName());

            // A null or empty preview URL shows the grey fallback logo; otherwise the source
            // download is cached on disk.
            if(!TextUtils.isEmpty(merchant.getImagePreview())){
                Glide.with(context).load(merchant.getImagePreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            }else{
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);
            }

            // Unlike ActiveCouponAdapter, this list reads the coupon's created field rather than
            // its expiration; both formatters use the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Stays null if parsing the created date fails, and then no date is shown.
            Date inputDate = null;
            try {
                inputDate = sdf.parse(coupon.getCreated());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

            // Shows the bare date with no surrounding string resource, and drops the hour and
            // minute.
            holder.dateView.setText(inputDate!=null ? sdf2.format(inputDate) : "");
            // Discount and euro text are joined by string concatenation, so 5 shows as 5 followed
            // by that text.
            holder.valueView.setText(coupon.getDiscount() + context.getResources().getString(R.string.euro));

            // Rebinding replaces the listener, so a recycled row emits the coupon it now shows.
            holder.itemView.setOnClickListener(v -> clickSubject.onNext(coupon));
        }

    }

    public class ExpiredCouponViewHolder extends RecyclerView.ViewHolder{
        private TextView titleView;
        private TextView valueView;
        private TextView dateView;
        private ImageView logoView;

        /**
         * Looks up the four card views once, when the holder is created.
         */
        public ExpiredCouponViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView =  itemView.findViewById(R.id.tv_expired_coupons_title);
            valueView =  itemView.findViewById(R.id.tv_expired_coupons_value);
            dateView = itemView.findViewById(R.id.tv_expired_coupons_date);
            logoView = itemView.findViewById(R.id.iv_expired_logo);
        }
    }
}
