/*
 * Tests WarplyBeaconsRangingService by feeding it beacons through the AltBeacon BeaconManager's
 * range notifiers, then checking the beacon requests it sends to the stub server and the
 * notifications that follow. startRanging reports Bluetooth LE, installs a distance model and
 * starts the service. detect hands one beacon to every notifier, and range then also idles the
 * service's worker looper so its sending step has run. The tests expect only beacons within the
 * server's allowed distance to be sent, no resend of the same beacon within its interval, and a
 * beacon that arrives during another send to go out after that reply.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WarplyBeaconsRangingServiceTest {
    /**
     * Proximity id shared by every test beacon, so major and minor alone tell them apart.
     */
    private static final String UUID = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = TestSupport.startServer();
        TestSupport.register();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Ranges one beacon as the library reports it, then waits until the service's poster thread is done. */
    private static void range(String major, String minor, int rssi) {
        detect(major, minor, rssi);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Picks the service's worker thread by name; idling only that looper runs its queued
            // work and leaves the main looper, where replies arrive, untouched.
            if ("WarplyBeaconsRangingServiceThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Reports one ranged beacon to the service, as the library does on the main thread. */
    private static void detect(String major, String minor, int rssi) {
        // TxPower -59 is the expected RSSI at 1 m, so with the curve set in startRanging an RSSI
        // of -60 gives about 1 m and -105 about 24 m.
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2(major).setId3(minor)
                .setTxPower(-59).setRssi(rssi).build();
        // Notifiers exist only once the service has registered them, so this must follow
        // startRanging.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(TestSupport.context()).getRangingNotifiers()) {
            // Null identifiers make the region match any beacon.
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("RangingRegion", null, null, null));
        }
    }

    /** Starts the service on a device with Bluetooth LE. */
    private static ServiceController<WarplyBeaconsRangingService> startRanging(Context ctx) {
        // Reports Bluetooth LE as present before the service starts.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // What the library's scan job sets before it reports distances (the library's default model).
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        return Robolectric.buildService(
                WarplyBeaconsRangingService.class, new Intent(ctx, WarplyBeaconsRangingService.class))
                .create().startCommand(0, 1);
    }

    @Test
    public void aBeaconRangedWhileAnotherIsBeingPostedIsPostedOnceTheReplyComes() throws Exception {
        Context ctx = TestSupport.context();
        ServiceController<WarplyBeaconsRangingService> service = startRanging(ctx);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        // The first beacon is sent; idling the worker looper puts its request on the way.
        range("100", "1", -60);
        // The first post's reply waits on the main thread, where the next beacon comes in.
        detect("200", "7", -60);
        // Two notifications and two beacon requests show the second beacon was held and then sent.
        TestSupport.await(() -> notifications.getAllNotifications().size() == 2);
        assertEquals(2, server.requests("beacon").size());
        service.destroy();
    }

    @Test
    public void aNearBeaconIsPostedOncePerIntervalAndItsCampaignIsNotified() throws Exception {
        Context ctx = TestSupport.context();
        ServiceController<WarplyBeaconsRangingService> service = startRanging(ctx);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

        range("200", "7", -105); // about 24 m, past the 20 m the server allows
        range("100", "1", -60);  // about 1 m
        // Only the near beacon yields a notification; the test waits for it before ranging again.
        TestSupport.await(() -> notifications.getAllNotifications().size() == 1);
        range("100", "1", -60);  // again, well within the 30 s resend interval
        // Lets pending work settle before counting, so a late second send would still show.
        TestSupport.await(() -> true);

        assertEquals(1, notifications.getAllNotifications().size());
        List<JSONObject> posted = server.requests("beacon");
        assertEquals(1, posted.size());
        // The single request's first data entry names the beacon that was sent, by major and
        // minor.
        JSONObject seen = posted.get(0).getJSONObject("body").getJSONObject("beacon").getJSONArray("data").getJSONObject(0);
        assertEquals("100", seen.getString("major"));
        assertEquals("1", seen.getString("minor"));
        service.destroy();
    }
}
