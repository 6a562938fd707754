/*
 * Runs the example host application under Robolectric as a fresh install and checks two things it
 * triggers through the SDK. Taking a gift must queue the campaign work on the host's WorkManager,
 * and a second launch must send the device-info update. The custom application starts the test
 * server in onCreate, before the SDK starts, and keeps it in a static field that the tests read.
 * tearDown stops the server after each test.
 */
package example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import app.config.CampaignStore;
import app.config.WarpUtils;
import ly.warp.sdk.R;
import ly.warp.sdk.activities.CouponsetInfoActivity;
import ly.warp.sdk.services.EventCampaignService;
import stubserver.StubServer;
import support.TestSupport;

/**
 * The example host app as a new install runs it: the stand-in server starts afresh and the app
 * starts with no SDK or WorkManager state from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostAppTest.NewInstall.class)
public class HostAppTest {
    /**
     * Static so that the nested application class, which has no test instance, can set it.
     */
    private static StubServer server;

    public static class NewInstall extends HostApplication {
        @Override
        public void onCreate() {
            try {
                // The server starts before launch so that the SDK's first calls at start-up reach
                // it, and a failure to start ends the run as an AssertionError.
                server = TestSupport.startServer();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            launch();
        }

        /** Starts the app as a new process does, with what an earlier process stored. */
        void launch() {
            TestSupport.resetSdk();
            TestSupport.resetWorkManager();
            // Runs after both resets, so the SDK starts on cleared state.
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void gettingAGiftQueuesTheCampaignWorkOnTheHostsWorkManager() {
        TestSupport.await(() -> !CampaignStore.getCouponsets().isEmpty() && !CampaignStore.getCampaigns().isEmpty());
        Intent intent = new Intent(TestSupport.context(), CouponsetInfoActivity.class)
                .putExtra("couponset", (Parcelable) CampaignStore.getCouponsets().get(0))
                .putExtra("loyalty", (Parcelable) CampaignStore.getCampaigns().get(0));
        CouponsetInfoActivity screen = Robolectric.buildActivity(CouponsetInfoActivity.class, intent).setup().get();
        screen.findViewById(R.id.ll_get_gift).performClick();
        TestSupport.await(() -> {
            try {
                // The future's checked exceptions are rethrown as AssertionError, because the
                // await condition cannot throw them.
                return !WorkManager.getInstance(screen).getWorkInfosByTag(EventCampaignService.class.getName()).get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aSecondLaunchSendsTheDeviceInfoUpdate() {
        // The first launch ends with a web id and no update request, and calling launch again on
        // the same application object acts as the second launch.
        TestSupport.await(() -> WarpUtils.hasWebId(TestSupport.context()));
        assertTrue(server.requests("update").isEmpty());

        ((NewInstall) TestSupport.context()).launch();
        TestSupport.await(() -> !server.requests("update").isEmpty());
    }
}
