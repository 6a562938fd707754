/*
 * Checks that with a Play Store package installed and an advertising-id service reachable, the
 * SDK's device update and a later registration both carry the advertising id and the same unique
 * device id, and the update also carries the opt-out flag. A Binder answers as the Google Play
 * services identifier service, by transaction code, and Robolectric routes bindService for the
 * identifier intent to it. The test calls updateDeviceInfo and registerDevice and waits for both
 * requests at the stub server. It then compares their bodies with each other and with a new
 * DeviceInfo.
 */
package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ly.warp.sdk.SdkCore;
import stubserver.StubServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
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

    @Test
    public void withThePlayStoreTheIdentifierServiceGivesTheAdvertisingIdTheCoreSends() throws Exception {
        Context ctx = TestSupport.context();
        PackageInfo store = new PackageInfo();
        // com.android.vending, installed and enabled, marks the device as having the Play Store.
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.enabled = true;
        shadowOf(ctx.getPackageManager()).installPackage(store);
        // The identifier service of Google Play services: call 1 reads the id, call 2 the opt-out flag.
        Binder identifierService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Writes the no-exception header first, because the reader checks it before
                // reading the value.
                reply.writeNoException();
                // Code 1 answers with the id string; any other code answers with the int 1, which
                // the reader takes as the opt-out flag.
                if (code == 1) {
                    reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };
        // Only an intent with exactly this action and package is bound to identifierService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), identifierService);

        SdkCore.updateDeviceInfo();
        SdkCore.registerDevice();
        // Two registrations: one from TestSupport.register in setUp and the one made here, which
        // is why index 1 is read later.
        TestSupport.await(() -> server.requests("update").size() == 1 && server.requests("register").size() == 2);

        JSONObject update = server.requests("update").get(0).getJSONObject("body").getJSONObject("device");
        assertEquals("google", update.getString("vendor"));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", update.getString("advertising_id"));
        // The int 1 written by the binder arrives as true.
        assertEquals(true, update.getBoolean("opt_out_of_interest_based_ads_enabled"));
        assertEquals("android", update.getString("platform"));
        JSONObject registration = server.requests("register").get(1).getJSONObject("body").getJSONObject("device");
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", registration.getString("advertising_identifier"));
        // The update and the registration must report the same unique device id, matching what
        // DeviceInfo computes.
        assertEquals(update.getString("unique_device_id"), registration.getString("unique_device_id"));
        assertEquals(new DeviceInfo(ctx).getUniqueDeviceId(), update.getString("unique_device_id"));
    }
}
