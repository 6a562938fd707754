package permissions;

import androidx.annotation.NonNull;

/**
 * Request for a single permission.
 */
public final class SimplePermissionRequest {


  /**
   * The permission name is accepted but not stored on the instance.
   */
  public SimplePermissionRequest(@NonNull PermissionName permissionName) {

  }

  /**
   * Creates a new {@link SimplePermissionRequest} for the given permission.
   *
   * @param manifestPermission String representing permission to be requested.
   */
  public static SimplePermissionRequest create(@NonNull String manifestPermission) {

    // The raw manifest string is wrapped in a PermissionName before construction.
    return new SimplePermissionRequest(
        new PermissionName(manifestPermission));
  }
}
