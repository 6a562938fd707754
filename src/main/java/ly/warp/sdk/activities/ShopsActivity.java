/*
 * Shows on a map the shops of the merchant behind a coupon set passed in the intent, and opens a
 * detail sheet when a shop's pin is tapped. onCreate requests the map asynchronously; onMapReady
 * configures it and registers the load and marker callbacks, and onMapLoaded fits the camera to
 * fixed bounds and starts a background request for active shops whose parent is that merchant. The
 * response callback stores the shops in merchants and adds one marker per shop on the main thread,
 * with the shop uuid as the marker snippet, which onMarkerClick uses to find the shop again.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import callbacks.ResponseCallback;
import app.core.ApiClient;
import app.offers.MerchantList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Merchant;

import request.ShopsRequest;

public class ShopsActivity extends FragmentActivity implements
        View.OnClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        ClusterManager.OnClusterClickListener<Merchant>,
        GoogleMap.OnMarkerClickListener {

    /**
     * Read from the "couponset" serializable extra; when it is null no shops are requested and the
     * map shows no shop markers.
     */
    private Couponset couponset;
    private ImageView backButton;
    private GoogleMap googleMap;
    /**
     * Shops from the last successful response; onMarkerClick searches it by uuid.
     */
    private MerchantList merchants = new MerchantList();

    SupportMapFragment mapFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(
                ViewPumpContextWrapper.wrap(newBase)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shops);

        couponset = (Couponset) getIntent().getSerializableExtra("couponset");
        backButton = findViewById(R.id.iv_shops_back);
        // The cast expects the layout to hold a SupportMapFragment under this id; getMapAsync then
        // calls onMapReady once the map exists.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv_shops);
        mapFragment.getMapAsync(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_shops_back) {
            this.onBackPressed();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        this.googleMap = googleMap;

        // The my-location layer is turned on only when both fine and coarse location are granted,
        // and explicitly off otherwise; the location button is hidden below, so only the position
        // dot shows.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            }
        } else {
            this.googleMap.setMyLocationEnabled(false);
        }

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // A minimum zoom of 6.2 and camera target bounds keep panning and zooming out inside
        // ConfigKeys.mapBounds.
        this.googleMap.setMinZoomPreference(6.2f);
        this.googleMap.setLatLngBoundsForCameraTarget(app.constants.ConfigKeys.mapBounds);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        // Bounds are applied in the load callback because newLatLngBounds with padding needs a map
        // that has been laid out.
        this.googleMap.setOnMapLoadedCallback(this);
        this.googleMap.setOnMarkerClickListener(this);

    }

    @Override
    public void onMapLoaded() {

        if (googleMap != null) {
            // 48 is the padding in pixels kept around the bounds.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(app.constants.ConfigKeys.mapBounds, 48);
            googleMap.animateCamera(cu);
        }

        if (couponset != null) {
            // A one-element parent list holding the coupon set's merchant uuid.
            ArrayList<String> uuids = new ArrayList<>();
            uuids.add(couponset.getMerchantUuid());
            // The network call runs off the main thread; merchantsCallback switches back to it
            // before touching the map.
            new Thread(() -> {
                if (!Thread.currentThread().isInterrupted()) {
                    ApiClient.getShops(new ShopsRequest()
                                    .setActive(true)
                                    .setParentUuids(uuids),
                            merchantsCallback
                    );
                }
                Thread.currentThread().interrupt();
            }).start();
        }

    }

    /**
     * Zooms toward the cluster one level, rounded down: from zoom 12.4 the target is floor(13.4) =
     * 13, over 300 ms; returning true stops the default click handling.
     */
    @Override
    public boolean onClusterClick(Cluster<Merchant> cluster) {
        if (googleMap != null) {
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            cluster.getPosition(),
                            (float) Math.floor(
                                    googleMap.getCameraPosition().zoom + 1
                            )
                    ),
                    300,
                    null
            );
        }
        return true;
    }

    /**
     * The first merchant whose uuid equals the marker's snippet gets a bottom sheet; returning
     * false also lets the map run its default marker behaviour, moving to the marker and showing
     * its title.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {

        for (Merchant merchantItem : merchants) {
            if (merchantItem.getUuid().equals(marker.getSnippet())) {

                final BottomSheetDialog dialog = new BottomSheetDialog(this);
                dialog.setContentView(R.layout.dl_map_pin);
                ImageView closeButton = dialog.findViewById(R.id.iv_map_pin_close);
                closeButton.setOnClickListener(view -> dialog.dismiss());

                TextView adminName = dialog.findViewById(R.id.tv_pin_title);
                adminName.setText(merchantItem.getAdminName());

                ImageView logo = dialog.findViewById(R.id.iv_pin_logo);
                // The logo loads only when a preview URL is present; Glide caches the original
                // data on disk.
                if (!TextUtils.isEmpty(merchantItem.getImagePreview())) {
                    Glide.with(this)
                            .load(merchantItem.getImagePreview())
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(logo);
                }

                TextView brandName = dialog.findViewById(R.id.tv_pin_name);
                brandName.setText(merchantItem.getName());
                TextView shopDays = dialog.findViewById(R.id.tv_pin_days);
                // The days text comes from the merchant's own snippet, not the marker's snippet,
                // which holds the uuid.
                shopDays.setText(merchantItem.getSnippet());
                TextView shopTelephone = dialog.findViewById(R.id.tv_pin_tel);
                shopTelephone.setText(merchantItem.getTelephone());
                TextView shopAddress = dialog.findViewById(R.id.tv_pin_address);
                shopAddress.setText(merchantItem.getAddress());

                LinearLayout directions = dialog.findViewById(R.id.ll_directions);
                directions.setOnClickListener(v -> {
                    // A google.navigation URI with "lat,lng" asks for directions, and setPackage
                    // limits the intent to the Google Maps app.
                    String uriString = "google.navigation:q=" + merchantItem.getLatitude()
                            + "," + merchantItem.getLongitude();
                    Uri gmmIntentUri = Uri.parse(uriString);
                    Intent mapsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapsIntent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(mapsIntent);
                    } catch (ActivityNotFoundException e) {
                        // A device without Google Maps has nothing to show the directions in.
                    }
                });

                dialog.show();
                break;

            }
        }

        return false;

    }

    private final ResponseCallback<MerchantList> merchantsCallback = new ResponseCallback<MerchantList>() {

        @Override
        public void onSuccess(MerchantList shops) {

            // Replaces the contents, so lookups in onMarkerClick use only the newest response.
            merchants.clear();
            merchants.addAll(shops);

            Handler handler = new Handler(Looper.getMainLooper());
            // Markers are added on the main looper because this callback may arrive on the request
            // thread; anchor 0.5, 0.5 centres each icon on its position.
            handler.post(() -> {
                for (Merchant m : shops) {
                    ShopsActivity.this.googleMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(m.getLatitude(), m.getLongitude()))
                                    .anchor(0.5f, 0.5f)
                                    .title(m.getTitle())
                                    .snippet(m.getUuid())
                    );
                }
            });

        }

        @Override
        public void onError(int errorCode) {
            // Errors are only logged; the map then shows no shop markers.
            Log.v("SHOPS_ACTIVITY", String.valueOf(errorCode));
        }
    };

}
