/*
 * Tests WarplyHealthService, which counts steps from accelerometer events and reports them to the
 * stub server's integration endpoint. createWithAccelerometer adds a shadow accelerometer and
 * creates the service, and walk feeds it synthetic samples. time holds their timestamp, so
 * successive walks continue one timeline. The step count is read through
 * WarpUtils.getStepsCounter. The tests expect the count to be kept when a report is refused, steps
 * taken while a report is out to survive its success, and no reports once the service is
 * destroyed.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.config.WarpUtils;
import stubserver.StubServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WarplyHealthServiceTest {
    private StubServer server;
    /**
     * Sensor timestamp in nanoseconds, only ever increased; JUnit makes a new instance per test,
     * so each test starts from 0.
     */
    private long time;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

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

    /** Creates the service on a device with an accelerometer. */
    private ServiceController<WarplyHealthService> createWithAccelerometer(Context ctx) {
        sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before the service is created, so the accelerometer is there when the service
        // looks for one.
        sensors.addSensor(accelerometer);
        return Robolectric.buildService(
                WarplyHealthService.class, new Intent(ctx, WarplyHealthService.class)).create();
    }

    /** One second at rest, then strides of 0.2 s a push of 4 m/s² along gravity, 20 ms apart. */
    private void walk(int strides) {
        // Second 0 is at rest and each later second holds one stride, so walk(3) sends 4 × 50 =
        // 200 samples.
        for (int second = 0; second <= strides; second++) {
            for (int i = 0; i < 50; i++) {
                // 20 000 000 ns is 20 ms, giving 50 samples per second.
                time += 20_000_000L;
                // 13.81 = 9.81 + 4, held for the first 10 samples (0.2 s) of every second after
                // the first.
                float z = second > 0 && i < 10 ? 13.81f : 9.81f;
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp(time).setValues(new float[]{0f, 0f, z}).build());
            }
        }
    }

    @Test
    public void oneReportAtATimeCarriesItsHourOfDayAndKeepsTheStepsWalkedWhileItIsSent() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now mid-afternoon.
        long utcHour = System.currentTimeMillis() / 3_600_000L % 24;
        // An offset of 15 - utcHour hours puts local time at 15:xx. UTC hour 9 gives +6 h, and UTC
        // hour 20 gives -5 h, since the offset may be negative.
        TimeZone.setDefault(new SimpleTimeZone((int) ((15 - utcHour) * 3_600_000L), "Afternoon"));
        try {
            Context ctx = TestSupport.context();
            ServiceController<WarplyHealthService> service = createWithAccelerometer(ctx);
            walk(3);
            // Two start commands in a row; only one report is expected to go out at a time.
            service.startCommand(0, 1).startCommand(0, 2);
            // Polls for up to 1500 × 10 ms = 15 s until the first report reaches the server.
            for (int i = 0; i < 1500 && server.requests("integration").isEmpty(); i++) {
                Thread.sleep(10);
            }
            // Two more steps while the report is out; its reply comes on the main looper.
            walk(2);
            // The counter falls below 5 once the reply is handled on the main looper.
            TestSupport.await(() -> WarpUtils.getStepsCounter(ctx) < 5);
            // 3 steps sent plus 2 walked during the send; only the 3 sent are taken off, which
            // leaves 2.
            assertEquals(2, WarpUtils.getStepsCounter(ctx));
            List<JSONObject> sent = server.requests("integration");
            assertEquals(1, sent.size());
            String date = sent.get(0).getJSONObject("body").getJSONObject("consumer_data").getJSONObject("data").getString("date");
            // Characters 11 and 12 of the date are read as its hour, which in the afternoon zone
            // must be past 12.
            assertTrue(date, Integer.parseInt(date.substring(11, 13)) > 12);

            // Once the service is gone, nothing more is reported.
            service.destroy();
            // Waits 10.5 s, longer than the 10 s between reports, so any further report would have
            // arrived.
            Thread.sleep(10_500);
            assertEquals(1, server.requests("integration").size());
        } finally {
            // Restores the real default zone, so later tests do not run in the synthetic one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void stepsFromTheAccelerometerAreKeptThroughAFailedPostAndResetOnceSent() throws Exception {
        Context ctx = TestSupport.context();
        ServiceController<WarplyHealthService> service = createWithAccelerometer(ctx);

        walk(3);
        // One step per stride, so three strides give 3.
        assertEquals(3, WarpUtils.getStepsCounter(ctx));

        // The first report goes out as the service starts, and the server refuses it.
        String apiKey = WarpUtils.getApiKey(ctx);
        // A key the server did not issue makes it answer 401.
        WarpUtils.setApiKey(ctx, "not-the-issued-key");
        service.startCommand(0, 1);
        // The refusal shows only in the log, so the test waits for that exact message.
        TestSupport.await(() -> ShadowLog.getLogsForTag("WarpSdk").stream()
                .anyMatch(log -> log.msg.equals("Warply Health Service error: 401")));
        // A failed report leaves the count untouched.
        assertEquals(3, WarpUtils.getStepsCounter(ctx));

        // The next report, 10 s on, sends the kept count; the server's status 1 resets it.
        WarpUtils.setApiKey(ctx, apiKey);
        TestSupport.await(() -> WarpUtils.getStepsCounter(ctx) == 0);
        List<JSONObject> sent = server.requests("integration");
        assertEquals(1, sent.size());
        JSONObject data = sent.get(0).getJSONObject("body").getJSONObject("consumer_data").getJSONObject("data");
        // The kept count of 3 goes out in the next report.
        assertEquals(3, data.getInt("counter"));
        service.destroy();
    }
}
