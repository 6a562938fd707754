/*
 * Opens the shops screen for one couponset from the stub server's data and checks what its map
 * shows. setUp resets the SDK, starts the stub server, registers, and waits until the campaign
 * store holds couponsets, because openShopsOf looks its couponset up there. openShopsOf runs the
 * screen up to resumed and waits for the map fragment to hand over its GoogleMap. The shops
 * request is answered asynchronously, so each test then waits for markers or a log line. tearDown
 * takes down the screen, so every test must open one first.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import app.config.CampaignStore;
import app.config.WarpUtils;
import app.constants.ConfigKeys;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Couponset;
import stubserver.StubServer;
import support.TestSupport;

/**
 * The shops of a coupon's merchant on the map, opened as the coupon screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsActivityTest {
    /**
     * Tests read back the requests it received, per endpoint name, through requests(...).
     */
    private StubServer server;
    /**
     * Set by openShopsOf and paused, stopped and destroyed in tearDown.
     */
    private ActivityController<ShopsActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = TestSupport.startServer();
        TestSupport.register();
        TestSupport.await(() -> CampaignStore.getCouponsets().size() > 0);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        TestSupport.stopServer();
    }

    private GoogleMap openShopsOf(String couponsetUuid) {
        Couponset couponset = null;
        // The loop keeps the last couponset whose uuid matches; with no match couponset stays null
        // and the extra carries null.
        for (Couponset s : CampaignStore.getCouponsets()) {
            couponset = s.getUuid().equals(couponsetUuid) ? s : couponset;
        }
        // The cast selects the Parcelable overload of putExtra.
        Intent intent = new Intent(TestSupport.context(), ShopsActivity.class).putExtra("couponset", (android.os.Parcelable) couponset);
        // setup() runs create, start and resume, so the map fragment exists before it is looked
        // up.
        screen = Robolectric.buildActivity(ShopsActivity.class, intent).setup();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.mv_shops)).getMapAsync(map::set);
        // getMapAsync hands the map over in a callback, so the reference is polled until that
        // callback has set it.
        TestSupport.await(() -> map.get() != null);
        return map.get();
    }

    @Test
    public void theMerchantsShopsArePinnedAndATappedPinShowsItsShop() throws Exception {
        GoogleMap map = openShopsOf("c5000000000000000000000000000001");
        TestSupport.await(() -> map.getMarkers().size() == 2);
        JSONObject sent = null;
        // Several shops requests may be sent; the loop keeps the body of the last one that carries
        // parent_uuids.
        for (JSONObject call : server.requests("shops")) {
            sent = call.getJSONObject("body").has("parent_uuids") ? call.getJSONObject("body") : sent;
        }
        assertEquals("a0000000000000000000000000000001", sent.getJSONArray("parent_uuids").getString(0));
        LatLng centre = map.getCameraPosition().target;
        // The camera must sit at the latitude midpoint of the configured bounds; bounds from 34 to
        // 42, for example, give 38, within 1e-9.
        assertEquals((ConfigKeys.mapBounds.southwest.latitude + ConfigKeys.mapBounds.northeast.latitude) / 2, centre.latitude, 1e-9);

        // The snippet of the marker at index 1 carries its shop uuid, and the next lines check its
        // position.
        Marker patra = map.getMarkers().get(1);
        assertEquals("b0000000000000000000000000000012", patra.getSnippet());
        assertEquals(38.2466, patra.getPosition().latitude, 1e-9);
        // Tapping the marker opens a dialog filled with that shop's title, address and telephone.
        map.clickMarker(patra);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        assertEquals("kafeneio_patra", ((TextView) pin.findViewById(R.id.tv_pin_title)).getText().toString());
        assertEquals("Riga Feraiou 50, Patra", ((TextView) pin.findViewById(R.id.tv_pin_address)).getText().toString());
        assertEquals("2610123456", ((TextView) pin.findViewById(R.id.tv_pin_tel)).getText().toString());
        // On a device without Google Maps the directions open nothing, and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) Robolectric throws when a started intent resolves to no
        // activity, so this click must not end in such a start.
        pin.findViewById(R.id.ll_directions).performClick();
        assertTrue(pin.isShowing());
    }

    @Test
    public void aRejectedShopsCallLeavesTheMapWithoutPins() {
        // A stored key the stub server does not accept makes it answer the shops call with 401,
        // which the screen logs under SHOPS_ACTIVITY.
        WarpUtils.setApiKey(TestSupport.context(), "not-the-issued-key");
        GoogleMap map = openShopsOf("c5000000000000000000000000000002");
        // The log line is the only sign that the failed call has completed, so the wait comes
        // before the markers are counted.
        TestSupport.await(() -> !ShadowLog.getLogsForTag("SHOPS_ACTIVITY").isEmpty());
        assertEquals("401", ShadowLog.getLogsForTag("SHOPS_ACTIVITY").get(0).msg);
        assertEquals(0, map.getMarkers().size());
    }
}
