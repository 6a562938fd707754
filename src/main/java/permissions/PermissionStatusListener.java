package permissions;

/**
 * Interface for requests for permissions.
 */
public interface PermissionStatusListener {

    /**
     * Method for the callback that is triggered whenever the state of permission request changes.
     *
     * @param requestState Status of ongoing request.
     */
    void onRequestStateChanged(RequestState requestState);
}
