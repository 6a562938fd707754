package example;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import ly.warp.sdk.SdkCore;

/**
 * The host app: it starts the SDK when the app starts, and gives WorkManager its configuration,
 * which initialises it when the SDK first uses it.
 */
public class HostApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK starts with the process, before any activity reports its lifecycle to it.
        SdkCore.getInstance(this).init();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default configuration is enough.
        return new Configuration.Builder().build();
    }
}
