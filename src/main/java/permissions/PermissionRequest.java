package permissions;

import androidx.annotation.NonNull;

/**
 * Request for a single permission, optionally with a rationale.
 */
public final class PermissionRequest {


  /**
   * Both arguments are accepted but not stored, so the instance carries no permission or rationale
   * flag.
   */
  public PermissionRequest(@NonNull PermissionName permissionName,
      boolean shouldProvideRationale) {

  }

  /**
   * Creates a new {@link PermissionRequest} for the given permission.
   *
   * @param manifestPermission String representing permission to be requested.
   */
  public static PermissionRequest create(@NonNull String manifestPermission,
      boolean shouldProvideRationale) {

    // The raw manifest string is wrapped in a PermissionName before construction.
    return new PermissionRequest(
        new PermissionName(manifestPermission),
        shouldProvideRationale);
  }
}
