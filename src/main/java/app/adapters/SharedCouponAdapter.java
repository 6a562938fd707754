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

import app.offers.SharingCouponList;

import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.config.CampaignStore;
import app.config.JsonUtils;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.SharingCoupon;

import org.json.JSONObject;

/**
 * Binds shared coupons to rows, filling merchant name and logo from the user profile, plus date,
 * direction label, phone and value.
 */
public class SharedCouponAdapter extends RecyclerView.Adapter<SharedCouponAdapter.SharedCouponViewHolder> {

    private Context context;
    private SharingCouponList   coupons;
    private final PublishSubject<SharingCoupon> clickSubject = PublishSubject.create();

    public SharedCouponAdapter(Context context, SharingCouponList coupons){
        this.context    = context;
        this.coupons    = coupons;
    }

    @Override
    public int getItemCount() {
        if(coupons == null)
            return 0;

        return coupons.size();
    }

    @NonNull
    @Override
    public SharedCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view   = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_coupon_layout, parent, false);
        return new SharedCouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SharedCouponViewHolder holder, int position) {

        SharingCoupon coupon    = coupons.get(position);
        // Stays empty when no profile merchant matches the coupon, so the title and logo come from
        // a blank merchant.
        Merchant      merchant  = new Merchant();
        if(coupon != null){
            // find the merchant that matches this coupon
            if(CampaignStore.getMerchants() != null && CampaignStore.getMerchants().size() > 0) {
                for (Merchant userMerchant : CampaignStore.getMerchants()) {
                    // Compared as userMerchant.getUuid().equals(coupon.getMerchantUuid()), so a null getUuid() on any
                    // merchant checked before the match throws.
                    if (userMerchant.getUuid().equals(coupon.getMerchantUuid())) {
                        merchant = userMerchant;
                        break;
                    }
                }
            }

            holder.titleView.setText(merchant.getAdminName());

            // The default logo stands in when this merchant has none, so a recycled row keeps no
            // other merchant's logo.
            if (!TextUtils.isEmpty(merchant.getImagePreview())) {
                Glide.with(context).load(merchant.getImagePreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.logoView);
            } else {
                Glide.with(context).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(holder.logoView);
            }


            JSONObject transactionMetadata =   JsonUtils.parseObject(coupon.getTransactionMetadata());
            SimpleDateFormat dateFormat   =   new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Stays null when parsing fails, so an unparsable date shows no date rather than today's.
            Date dateObject = null;
            try {
                dateObject = dateFormat.parse(coupon.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy");
            // Only a parsed Date is formatted; without one the date is left empty.
            holder.dateView.setText(dateObject != null ? displayFormat.format(dateObject) : "");

            // getSharingType() must be non-null. Label and phone are emptied first, so a value other
            // than "sent" or "received", or a missing number, leaves none from the recycled row.
            holder.labelView.setText("");
            holder.phoneView.setText("");
            if(coupon.getSharingType().equals("sent")){
                holder.labelView.setText(R.string.cos_shared_coupon_receiver);
                if(transactionMetadata != null && transactionMetadata.has("receiver_msisdn")){
                    holder.phoneView.setText(transactionMetadata.optString("receiver_msisdn"));
                }
            }else if(coupon.getSharingType().equals("received")){
                holder.labelView.setText(R.string.cos_shared_coupon_sender);
                if(transactionMetadata != null && transactionMetadata.has("sender_msisdn")){
                    holder.phoneView.setText(transactionMetadata.optString("sender_msisdn"));
                }
            }

            // Value is concatenated before the currency string, e.g. getDiscount() of 5 with "€" gives "5€".
            holder.valueView.setText(coupon.getDiscount() + context.getResources().getString(R.string.euro));
            holder.itemView.setOnClickListener(view -> this.clickSubject.onNext(coupon));
        }
    }

    public class SharedCouponViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView,valueView,dateView,labelView,phoneView;
        private ImageView logoView;
        public SharedCouponViewHolder(View itemView) {
            super(itemView);
            titleView   =   itemView.findViewById(R.id.tv_shared_coupons_title);
            valueView   =   itemView.findViewById(R.id.tv_shared_coupons_value);
            dateView    =   itemView.findViewById(R.id.tv_shared_coupons_date);
            labelView   =   itemView.findViewById(R.id.tv_shared_coupons_label);
            phoneView   =   itemView.findViewById(R.id.tv_shared_coupons_phone);
            logoView    =   itemView.findViewById(R.id.iv_shared_logo);
        }
    }
}
