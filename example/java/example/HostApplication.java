package example;

import android.app.Application;

import ly.warp.sdk.SdkCore;

/**
 * The host app: it starts the SDK when the app starts.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SdkCore.getInstance(this).init();
    }
}
