package permissions.listeners;

import permissions.PermissionName;

import java.util.List;

import token.PermissionToken;
import ly.warp.sdk.dexter.PermissionDeniedResponse;

/**
 * Interface to handle callbacks for permission results
 */
public interface PermissionResultListener {


  /**
   * Callback executed once the permissions have been checked, whether or not any was denied.
   * @param permissionDeniedResponse Deny Response.
   */
  void onPermissionsChecked(PermissionDeniedResponse permissionDeniedResponse);

  /**
   * Callback executed when a rationale is requested for the given permissions.
   * @param permissions List of all permissions requesting rationale.
   * @param token Object carrying over the continuation task.
   */
  void onRationaleRequested(List<PermissionName> permissions, PermissionToken token);
}
