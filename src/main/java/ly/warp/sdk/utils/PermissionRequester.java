/*
 * Builds a permission request through Dexter. The constructor stores the context weakly, along
 * with the permission list and an optional listener, and requestPermissions defers the check to a
 * private handler thread. That thread polls SdkPreferences every five seconds, runs the check only
 * once the app is reported in the background, then quits its looper. Results and request-state
 * changes go to the listener when one is set, and rationale prompts are always continued.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import token.PermissionToken;
import ly.warp.sdk.SdkCore;
import ly.warp.sdk.dexter.Dexter;
import ly.warp.sdk.dexter.PermissionDeniedResponse;
import ly.warp.sdk.dexter.PermissionRequestTask;
import app.config.SdkPreferences;
import permissions.PermissionName;
import permissions.PermissionRequest;
import permissions.PermissionStatusListener;
import permissions.RequestState;
import permissions.listeners.PermissionResultListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class PermissionRequester {
    private static final String[] EMPTY_PERMISSIONS = new String[0];
    /**
     * Never null after construction: a null varargs array becomes the shared empty array.
     */
    private String[] permissions;
    /**
     * Held weakly, so get can return null once the context is collected, and that null is what
     * Dexter then receives.
     */
    private WeakReference<Context> contextRef;
    private PermissionListener listener;
    private Handler handler;
    /**
     * Initialized from SdkCore's context when the object is created, not from the context passed
     * in.
     */
    private SdkPreferences preferences = new SdkPreferences(SdkCore.getContext());

    public interface PermissionListener {
        void onPermissionsGranted();

        void onPermissionsDenied(List<PermissionRequest> deniedPermissions);

        void onPermissionRationale(RequestState state);
    }

    public PermissionRequester(@NonNull Context context, @Nullable PermissionListener listener, @Nullable String... permissions) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.permissions = permissions;
        if (permissions == null) {
            this.permissions = EMPTY_PERMISSIONS;
        }
        // Each instance starts a new HandlerThread, which quits once its request has been checked.
        HandlerThread handlerThread = new HandlerThread("PermissionsUtil");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void requestPermissions() {
        final PermissionRequestTask request = Dexter.withContext(contextRef.get())
                .withPermissions(permissions)
                .withListener(new PermissionResultListener() {
                    @Override
                    public void onPermissionsChecked(PermissionDeniedResponse report) {
                        // Without a listener the result is dropped. If every permission is
                        // granted, onPermissionsGranted runs; otherwise only the denied ones are
                        // passed on.
                        if (listener != null) {
                            if (report.areAllPermissionsGranted()) {
                                listener.onPermissionsGranted();
                            } else {
                                listener.onPermissionsDenied(report.getDeniedPermissions());
                            }
                        }
                    }

                    @Override
                    public void onRationaleRequested(List<PermissionName> list, PermissionToken token) {
                        // No rationale is shown; the request resumes at once.
                        token.continuePermissionRequest();
                    }
                })
                .withStatusListener(new PermissionStatusListener() {
                    @Override
                    public void onRequestStateChanged(RequestState state) {
                        if (listener != null) {
                            // Every state change goes out through the method named for rationale.
                            listener.onPermissionRationale(state);
                        }
                    }
                })
                .build();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Blocks the handler thread, not the caller, and polls every 5 s; an interrupt
                // only cuts one sleep short, and the loop goes on. If the app moves to the
                // background 12 s after posting, the check runs at the poll about 15 s in.
                while (!preferences.isAppInBackground()) {
                    try {
                        Thread.sleep(5000L);

                    } catch (InterruptedException e) {

                    }
                }

                request.check();
                // quitSafely lets messages already due run first, and since nothing else is posted
                // here, the thread then ends.
                handler.getLooper().quitSafely();
            }
        });
    }
}
