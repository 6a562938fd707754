package permissions;

/**
 * Default permission request listener
 */
public class EmptyPermissionListener implements PermissionStatusListener {

  /**
   * Listener used when the caller supplies none; state changes are dropped.
   */
  @Override
  public void onRequestStateChanged(RequestState requestState) {
    // do nothing
  }
}
