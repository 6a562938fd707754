package permissions.listeners;

import permissions.PermissionName;

import java.util.List;

import token.PermissionToken;
import ly.warp.sdk.dexter.PermissionDeniedResponse;

/**
 * Default handler that ignores denials and continues requests when a rationale is requested.
 */
public class PermissionResultHandler implements PermissionResultListener {


  /**
   * Denials are dropped, so the caller gets no signal that a permission was refused.
   */
  @Override
  public void onPermissionsChecked(PermissionDeniedResponse permissionDeniedResponse) {

    // Just ignore
  }

  /**
   * No rationale is shown to the user; the request proceeds straight to the system prompt.
   */
  @Override
  public void onRationaleRequested(
      List<PermissionName> permissions, PermissionToken token) {
    token.continuePermissionRequest();
  }
}
