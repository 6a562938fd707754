package ly.warp.sdk.dexter;

import java.util.List;

import permissions.PermissionRequest;

/**
 * The outcome of a permission check: the permissions that are not granted.
 */
public final class PermissionDeniedResponse {
    private final List<PermissionRequest> deniedPermissions;

    public PermissionDeniedResponse(List<PermissionRequest> deniedPermissions) {
        this.deniedPermissions = deniedPermissions;
    }

    /**
     * True only when the denied list is empty.
     */
    public boolean areAllPermissionsGranted() {
        return deniedPermissions.isEmpty();
    }

    public List<PermissionRequest> getDeniedPermissions() {
        return deniedPermissions;
    }
}
