package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import app.core.LocationHelper;
import ly.warp.sdk.SdkCore;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.startServer();
        TestSupport.register();
        TestSupport.initWorkManager();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Waits until every permission request posted so far has run its check (its thread then ends), then for its replies. */
    public static void awaitPermissionChecks() throws InterruptedException {
        // Each permission request runs its check on a thread named "PermissionsUtil". Joining
        // waits for it to end, and the await then lets the replies it posted run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("PermissionsUtil".equals(looper.getThread().getName())) {
                looper.getThread().join();
            }
        }
        TestSupport.await(() -> true);
    }

    @Test
    public void locationUpdatesStartInTheBackgroundUnlessBothLocationPermissionsAreDenied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context ctx = TestSupport.context();
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With both location permissions denied, no update request is registered, even in the
        // background.
        SdkCore.onAppStopped();
        LocationHelper.startLocationUpdates(ctx, LocationManager.GPS_PROVIDER, 60000, 100);
        awaitPermissionChecks();
        assertTrue(locations.getLocationUpdatePendingIntents().isEmpty());

        // Only fine location denied: one of the two still serves, so it counts as granted, but
        // the request goes on only once the app is in the background.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SdkCore.onAppStarted();
        LocationHelper.startLocationUpdates(ctx, LocationManager.GPS_PROVIDER, 60000, 100);
        // Gives the check time to run. In the foreground it still registers nothing.
        Thread.sleep(200);
        assertTrue(locations.getLocationUpdatePendingIntents().isEmpty());
        SdkCore.onAppStopped();
        awaitPermissionChecks();
        // Moving to the background lets the held request go through, once, for GPS.
        assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());

        // A fix reaches the location receiver through the registered broadcast; it schedules the upload.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.9756);
        fix.setLongitude(23.7349);
        locations.simulateLocation(fix);
        TestSupport.await(() -> true);
        // One piece of work is queued under the "LOCATION_KEY" tag.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosByTag("LOCATION_KEY").get().size());
    }
}
