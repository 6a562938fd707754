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
   * Callback executed whenever permission is denied
   * @param permissionDeniedResponse Deny Response.
   */
  void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse);

  /**
   * Callback executed when a rationale is requested for the given permissions.
   * @param permissions List of all permissions requesting rationale.
   * @param token Object carrying over the continuation task.
   */
  void onRationaleRequested(List<PermissionName> permissions, PermissionToken token);
}
