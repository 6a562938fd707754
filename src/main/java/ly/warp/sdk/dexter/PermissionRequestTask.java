/*
 * A check runs in up to two steps. check rejects an empty request or an overlapping one, and
 * collects the permissions that need a rationale. It then either reports at once or hands report
 * to the listener as the way to continue. report builds the denied list, releases the shared flag
 * and delivers the response.
 */
package ly.warp.sdk.dexter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import permissions.PermissionName;
import permissions.PermissionRequest;
import permissions.PermissionStatusListener;
import permissions.RequestState;
import permissions.listeners.PermissionResultListener;

/**
 * Checks which of the permissions are granted and reports the result to the listener. A check
 * that asks for nothing, or that starts while another is running, is reported to the status
 * listener instead.
 */
public final class PermissionRequestTask {
    /**
     * Static, so it is one flag for every task in the process: compareAndSet in check takes it and
     * only report clears it. Until report runs, for example while a rationale is pending, any
     * later check gets REQUEST_ONGOING.
     */
    private static final AtomicBoolean ongoing = new AtomicBoolean(false);

    private final Context context;
    private final String[] permissions;
    private final PermissionResultListener listener;
    private final PermissionStatusListener statusListener;

    PermissionRequestTask(Context context, String[] permissions, PermissionResultListener listener, PermissionStatusListener statusListener) {
        this.context = context;
        this.permissions = permissions;
        this.listener = listener;
        this.statusListener = statusListener;
    }

    public void check() {
        // Returns before touching the flag, so an empty request never blocks other checks.
        if (permissions.length == 0) {
            statusListener.onRequestStateChanged(RequestState.NO_PERMISSIONS_REQUESTED);
            return;
        }
        // The atomic test-and-set closes the gap between reading and setting, so two concurrent
        // checks cannot both proceed.
        if (!ongoing.compareAndSet(false, true)) {
            statusListener.onRequestStateChanged(RequestState.REQUEST_ONGOING);
            return;
        }
        List<PermissionName> rationale = new ArrayList<>();
        // Rationales need an Activity; with any other context the list stays empty and the result
        // is reported straight away.
        if (context instanceof Activity) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    rationale.add(new PermissionName(permission));
                }
            }
        }
        if (rationale.isEmpty()) {
            report();
        } else {
            // The listener gets the names and a continuation; nothing is reported until that
            // continuation runs report.
            listener.onRationaleRequested(rationale, this::report);
        }
    }

    private void report() {
        List<PermissionRequest> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission not granted becomes a denied request; an empty list makes
            // areAllPermissionsGranted true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(PermissionRequest.create(permission, false));
            }
        }
        // The flag is cleared before the listener is notified, so a listener that starts a new
        // check from its callback is not told REQUEST_ONGOING.
        ongoing.set(false);
        listener.onPermissionsChecked(new PermissionDeniedResponse(denied));
    }
}
