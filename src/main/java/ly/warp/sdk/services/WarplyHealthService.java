/*
 * Counts steps from the accelerometer in a foreground service and sends the stored count to the
 * backend every 10 seconds. onCreate restores the count from WarpUtils storage and registers for
 * samples. Each sample goes through processSample, which tracks gravity as a running mean, scores
 * the movement along it and, on a step, increments and stores the count. onStartCommand shows the
 * ongoing notification and starts one reporter thread, whose reportSteps posts the stored count
 * and takes the sent amount off on a status of 1. onDestroy unregisters the sensor and interrupts
 * the reporter.
 */
package ly.warp.sdk.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import callbacks.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ly.warp.sdk.R;

import app.config.WarpUtils;

import org.json.JSONObject;

import app.core.ApiClient;

import request.StepsCounterRequest;

public class WarplyHealthService extends Service implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor stepSensor;

    /**
     * Steps not yet accepted by the backend; the count is stored after each step, so it survives a
     * restart.
     */
    private int stepCount = 0;
    private Thread reporter;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Steps are found from raw acceleration, not from a step-counter sensor.
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Goes on from the steps a killed instance stored but did not report.
        stepCount = WarpUtils.getStepsCounter(this);
        registerSensor();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification will open the specified Activity.
        PendingIntent activity = PendingIntent.getActivity(this, 2001, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // Posted with id 2001 through startForeground, which keeps the service in the foreground
        // while it counts.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "stepschannel")
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setChannelId("stepschannel")
                .setContentTitle(getString(R.string.cos_steps_for_good_notification_title))
                .setContentText("Subtitle")
                .setContentIntent(activity)
                .setAutoCancel(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            CharSequence name = "steps_notification_channel";
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel("stepschannel", name, NotificationManager.IMPORTANCE_DEFAULT);

            // Set the Notification Channel for the Notification Manager.
            notificationManager.createNotificationChannel(mChannel);
            startForeground(2001, builder.setChannelId("stepschannel").build());
        } else {
            startForeground(2001, builder.build());
        }

        // One reporting thread per service, however often it is started.
        if (reporter == null) {
            reporter = new Thread(() -> {
                while (true) {
                    reportSteps();
                    try {
                        // 10 s between reports, until onDestroy interrupts the thread.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // An interrupt that lands during reportSteps leaves the flag set, so the
                        // next sleep throws at once and the thread still ends.
                        return;
                    }
                }
            });
            reporter.start();
        }
        // After being killed the service is recreated, and onCreate picks up the stored count
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSensor();
        if (reporter != null) {
            reporter.interrupt();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    /**
     * Ring buffers of the last 50 samples for each axis, whose means estimate gravity.
     */
    private int sampleCount = 0;
    private float xSamples[] = new float[50];
    private float ySamples[] = new float[50];
    private float zSamples[] = new float[50];

    /**
     * Ring buffer of the last 10 step scores, whose sum is compared with the threshold of 20.
     */
    private int scoreCount = 0;
    private float[] stepScores = new float[10];
    private long lastStepTimestamp = 0;
    private float lastScore = 0;

    private void processSample(long timestamp, float x, float y, float z) {
        float[] sample = new float[] {x, y, z};
        // sampleCount is incremented first, so slot 1 is written first and slot 0 only on the 50th
        // sample; unwritten slots hold 0 and add nothing to the sums.
        xSamples[++sampleCount % xSamples.length] = sample[0];
        ySamples[sampleCount % ySamples.length] = sample[1];
        zSamples[sampleCount % zSamples.length] = sample[2];
        // Divides by the number of samples seen, capped at 50: after 3 samples the x mean is their
        // sum over 3, and after 60 it is the sum of the last 50 over 50.
        float[] gravity = new float[] {
                sumOf(xSamples) / Math.min(sampleCount, xSamples.length),
                sumOf(ySamples) / Math.min(sampleCount, ySamples.length),
                sumOf(zSamples) / Math.min(sampleCount, zSamples.length)
        };
        float g = magnitude(gravity);
        // Gravity becomes a unit vector, so the dot product below is the sample's length along
        // gravity; subtracting g leaves the acceleration beyond gravity, which is positive when
        // pushing against it.
        gravity[0] /= g; gravity[1] /= g; gravity[2] /= g;
        float stepScore = dotProduct(gravity, sample) - g;
        stepScores[++scoreCount % stepScores.length] = stepScore;
        float score = sumOf(stepScores);
        // A step counts only when the sum rises past 20 and at least 250 ms (250000000 ns of
        // sensor time) has passed since the last step. Sums of 18, 22 and 25 count one step, at
        // 22, and a sum that stays above 20 counts no more.
        if (score > 20 && lastScore <= 20 && timestamp - lastStepTimestamp > 250_000_000) {
            stepCount++;
            WarpUtils.setStepsCounter(this, stepCount);
            lastStepTimestamp = timestamp;
        }
        lastScore = score;
    }

    private float sumOf(float[] values) {
        float result = 0;
        for (float v : values) {
            result += v;
        }
        return result;
    }

    private float magnitude(float[] values) {
        float result = 0;
        for (float v : values) {
            result += (v * v);
        }
        return (float) Math.sqrt(result);
    }

    private float dotProduct(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            processSample(sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void registerSensor() {
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregisterSensor() {
        sensorManager.unregisterListener(this);
    }

    private void reportSteps() {
        // The date is sent as local time, formatted in the device's default locale.
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        // Reads the stored counter rather than the field, so what is sent is the count last saved
        // by processSample or by a success here.
        final int counter = WarpUtils.getStepsCounter(this);
        if (counter > 0) {
            ApiClient.post(new StepsCounterRequest().setCounter(counter).setDate(currentDateandTime), new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A missing status defaults to 2, so the sent steps are taken off the counter
                    // only on an explicit status of 1; steps counted meanwhile stay (both run on
                    // the main thread).
                    if (response.optInt("status", 2) == 1){
                        stepCount -= counter;
                        WarpUtils.setStepsCounter(WarplyHealthService.this, stepCount);
                    }
                }

                @Override
                public void onError(int statusCode) {
                    WarpUtils.logDebug("Warply Health Service error: " + statusCode);
                }
            });
        }
    }
}
