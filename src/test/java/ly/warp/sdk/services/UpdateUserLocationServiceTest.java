/*
 * Exercises the location-tracking path under Robolectric. Connectivity broadcasts enable or
 * disable LocationChangedReceiver, a location broadcast to that receiver schedules WorkManager
 * work, and UpdateUserLocationService fetches geofences from the stub server and sends tracking
 * only for positions inside them. Each test resets the SDK, clears the service's static geofences
 * by reflection, registers, initialises WorkManager and grants both location permissions. Whether
 * tracking is on is read from the receiver's component enabled setting through state().
 * SdkCore.onAppStarted and onAppStopped switch the app between foreground and background, and the
 * tests depend on that order.
 */
package ly.warp.sdk.services;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import ly.warp.sdk.SdkCore;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.PermissionRequesterTest;
import stubserver.StubServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class UpdateUserLocationServiceTest {
    private StubServer server;
    private Context ctx;
    private ComponentName receiver;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // geofences is static, so it outlives a test instance; setting it to null makes the first
        // run fetch POIs again, which the single get_pois count in the geofence test relies on.
        Field fences = UpdateUserLocationService.class.getDeclaredField("geofences");
        fences.setAccessible(true);
        fences.set(null, null);
        server = TestSupport.startServer();
        // Registers the device with the stub server before any tracking request is expected.
        TestSupport.register();
        // WorkManager is set up for the test environment so the work the receiver schedules can
        // run.
        TestSupport.initWorkManager();
        ctx = TestSupport.context();
        // Component whose enabled setting, read by state(), shows whether the SDK has turned
        // location tracking on.
        receiver = new ComponentName(ctx, LocationChangedReceiver.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * One round as a device runs it: the network comes back (enabling the location receiver), the
     * app is in the foreground, a fix is broadcast to the receiver, its scheduled work runs, and the
     * app then goes to the background, which lets the worker's permission check go on.
     */
    private void runWithFix(double lat, double lon) throws Exception {
        // A connectivity broadcast without EXTRA_NO_CONNECTIVITY counts as connected, which should
        // enable the receiver.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> state() == COMPONENT_ENABLED_STATE_ENABLED);
        SdkCore.onAppStarted();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The same position is also set as the last known GPS location, so code that reads it sees
        // what the broadcast carried.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // An explicit intent reaches the receiver directly, with the position under
        // KEY_LOCATION_CHANGED as LocationManager delivers it.
        ctx.sendBroadcast(new Intent(ctx, LocationChangedReceiver.class)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        TestSupport.await(() -> true);

        // Server settings: foreground-only GPS tracking on a first run, so tracking is stopped.
        TestSupport.await(() -> state() == COMPONENT_ENABLED_STATE_DISABLED);
        SdkCore.onAppStopped();
        PermissionRequesterTest.awaitPermissionChecks();
    }

    /**
     * Returns ENABLED or DISABLED once the SDK has set the receiver, and DEFAULT if nothing has.
     */
    private int state() {
        return ctx.getPackageManager().getComponentEnabledSetting(receiver);
    }

    @Test
    public void foregroundTrackingAsksForAFixEachMinuteWhenTheServerGivesNoMinimumTime() throws Exception {
        // Reads the stub server's seed file and keeps its application_data, so one setting can be
        // dropped while the rest are served unchanged.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/seed.json")),
                StandardCharsets.UTF_8)).getJSONObject("application_data");
        // With no FOREGROUND_MIN_TIME, the expected interval is 60 000 ms, one reading a minute.
        data.remove("FOREGROUND_MIN_TIME");
        server.setApplicationData(data);
        // The last location broadcast found the location helper set up: not a first run.
        LocationChangedReceiver.firstRun = false;
        SdkCore.onAppStarted();
        UpdateUserLocationService.schedule(ctx, new HashMap<>());
        TestSupport.await(() -> state() == COMPONENT_ENABLED_STATE_ENABLED);
        SdkCore.onAppStopped();
        PermissionRequesterTest.awaitPermissionChecks();
        // Location requests registered for GPS; the first one's interval is checked.
        List<LocationRequest> requests = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(60_000, requests.get(0).getIntervalMillis());
    }

    @Test
    public void fixesAreSentOnlyInsideTheFencesAnEarlierRunFetched() throws Exception {
        // The first position triggers the one geofence fetch and lies outside every fence, so
        // nothing is tracked.
        runWithFix(37.9756, 23.7349);
        TestSupport.await(() -> server.requests("get_pois").size() == 1);
        assertEquals(0, server.requests("tracking").size());

        // A second position, also outside the fences, sends nothing.
        runWithFix(38.2466, 21.7346);
        assertEquals(0, server.requests("tracking").size());

        // The third position lies inside a fence, so exactly one tracking request carries it.
        runWithFix(40.6360, 22.9380);
        TestSupport.await(() -> server.requests("tracking").size() > 0);
        List<JSONObject> sent = server.requests("tracking");
        assertEquals(1, sent.size());
        JSONObject body = sent.get(0).getJSONObject("body").getJSONObject("geofencing");
        // Tolerance 1e-9 allows for the double's round trip through JSON.
        assertEquals(40.6360, body.getDouble("lat"), 1e-9);
        assertEquals(22.9380, body.getDouble("lon"), 1e-9);
        // Still one get_pois after three runs, so the fences from the first run were reused.
        assertEquals(1, server.requests("get_pois").size());

        // EXTRA_NO_CONNECTIVITY true reports lost connectivity, which should disable the receiver.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestSupport.await(() -> true);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state());
    }
}
