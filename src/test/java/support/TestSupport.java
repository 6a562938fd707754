package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in server on the port the example host's warply.properties
 * names, a fresh SDK state for each test (Robolectric keeps statics between tests), and waiting
 * on the main looper for the server's replies.
 */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in server afresh, with its seeded state.
     */
    public static StubServer startServer() throws IOException {
        // Stopping first lets a test call this again without the previous server still holding the
        // port.
        stopServer();
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("example/assets/warply.properties")) {
            properties.load(in);
        }
        // Only the port of BaseURL is used; URI.getPort gives -1 when BaseURL names none.
        server = StubServer.start(URI.create(properties.getProperty("BaseURL")).getPort());
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what the SDK keeps in statics, so that each test starts as a new app would.
     */
    public static void resetSdk() {
        // These names must match the SDK's fields: a renamed or missing field fails here as an
        // AssertionError.
        setStatic("ly.warp.sdk.SdkCore", "INSTANCE", null);
        setStatic("ly.warp.sdk.SdkCore", "context", null);
        setStatic("ly.warp.sdk.SdkCore", "flushingRequests", false);
        setStatic("ly.warp.sdk.SdkCore", "flushingPushAcks", false);
        setStatic("app.core.FeatureFlags", "featureStates", null);
        setStatic("app.core.ApiClient", "queue", null);
        setStatic("database.RequestDatabase", "instance", null);
        try {
            // The set is emptied in place, not replaced, so it must already exist, or clear()
            // throws NullPointerException.
            Field activities = Class.forName("app.core.ActivityTracker").getDeclaredField("activities");
            activities.setAccessible(true);
            ((java.util.Set<?>) activities.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        try {
            Class<?> store = Class.forName("app.config.CampaignStore");
            for (Field field : store.getDeclaredFields()) {
                // Every non-primitive static gets a new instance from its no-argument constructor;
                // an interface type, a type with no such constructor, or a static final field ends
                // in AssertionError. Primitive statics keep their values.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, field.getType().getDeclaredConstructor().newInstance());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the SDK's core for this test's app and registers the device with the server, so that
     * its requests are signed.
     */
    public static void register() {
        ly.warp.sdk.SdkCore.getInstance(context());
        ly.warp.sdk.SdkCore.registerDevice();
        // register waits only for hasWebId; anything else the replies load must be awaited by the
        // caller.
        await(() -> app.config.WarpUtils.hasWebId(context()));
    }

    /**
     * Initialises WorkManager for this test's app, as its InitializationProvider would on a device
     * (a hand-written manifest merges no library provider). Work runs on a background thread.
     */
    public static void initWorkManager() {
        // Reset first, because WorkManager.initialize throws IllegalStateException once an
        // instance exists.
        resetWorkManager();
        // One thread serves both executors, so work runs one item at a time, off the main looper
        // that await drives.
        java.util.concurrent.Executor executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        androidx.work.WorkManager.initialize(context(), new androidx.work.Configuration.Builder()
                .setExecutor(executor).setTaskExecutor(executor).build());
    }

    /**
     * Forgets the WorkManager an earlier test's app initialised.
     */
    public static void resetWorkManager() {
        // Private field names of WorkManagerImpl; if they change, this fails as an AssertionError.
        setStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        setStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
    }

    /**
     * Runs the main looper until the condition holds; replies are delivered on it.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time. A condition that already holds returns after
        // one idle, so await(() -> true) only drains the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives the server and executor threads time to post their replies.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the handling of the reply that met the condition posted after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Any reflection failure, including a static final field, becomes an AssertionError.
     */
    private static void setStatic(String className, String name, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
