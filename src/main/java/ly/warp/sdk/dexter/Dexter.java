/*
 * Fluent builder for a permission check. withContext starts a builder, each with-method replaces
 * one setting and returns the same builder, and build hands the current values to a new
 * PermissionRequestTask.
 */
package ly.warp.sdk.dexter;

import android.content.Context;

import permissions.EmptyPermissionListener;
import permissions.PermissionStatusListener;
import permissions.listeners.PermissionResultHandler;
import permissions.listeners.PermissionResultListener;

/**
 * Builds a {@link PermissionRequestTask}: the context, the permissions and the listeners it reports to.
 */
public final class Dexter {
    private final Context context;
    /**
     * With the default empty array, the built task's check reports NO_PERMISSIONS_REQUESTED and
     * does nothing else.
     */
    private String[] permissions = new String[0];
    /**
     * The defaults let build run without either listener being set.
     */
    private PermissionResultListener listener = new PermissionResultHandler();
    private PermissionStatusListener statusListener = new EmptyPermissionListener();

    private Dexter(Context context) {
        this.context = context;
    }

    public static Dexter withContext(Context context) {
        return new Dexter(context);
    }

    public Dexter withPermissions(String... permissions) {
        // Calling this again replaces the earlier permissions rather than adding to them.
        this.permissions = permissions;
        return this;
    }

    public Dexter withListener(PermissionResultListener listener) {
        this.listener = listener;
        return this;
    }

    public Dexter withStatusListener(PermissionStatusListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public PermissionRequestTask build() {
        return new PermissionRequestTask(context, permissions, listener, statusListener);
    }
}
