/*
 * Runs the example host app under Robolectric against a local StubServer on the port of the
 * BaseURL in example/assets/warply.properties; the server is started once before the test and
 * stopped after it. The test pumps the main looper until the CampaignStore holds in-app campaigns
 * and a consumer first name, or until 30 seconds pass. It then builds HostActivity, prints the
 * text of its shown TextViews and saves a PNG of the window.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import app.config.CampaignStore;
import stubserver.StubServer;

/**
 * The start: runs the example host app under Robolectric against the stand-in server started on
 * the port of its warply.properties, lets the SDK register and load, then prints the visible text
 * of the host's screen and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("example/assets/warply.properties")) {
            properties.load(in);
        }
        // Only the port is taken from BaseURL, so requests the SDK sends to that address reach
        // this server.
        server = StubServer.start(URI.create(properties.getProperty("BaseURL")).getPort());
        System.out.println("Stand-in server: " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Replies reach the store through the main looper, so the looper is idled on each pass,
        // with a 20 ms sleep to give the network threads time. At the deadline the loop just ends,
        // and the screen shows whatever has loaded.
        while ((CampaignStore.getInAppCampaigns().isEmpty() || CampaignStore.getConsumer().getFirstname().isEmpty())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // setup() takes the activity through create, start and resume, so HostActivity reports
        // both its start and its resume to ActivityTracker.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("---- screen ----");
        System.out.print(text);
        System.out.println("----------------");

        // The qualifiers make a 360 by 640 dp xhdpi screen, so a window that fills it gives a 720
        // by 1280 pixel picture.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped whole. Each non-empty TextView, buttons included, adds one line, in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
