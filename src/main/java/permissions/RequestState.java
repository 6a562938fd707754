package permissions;

/**
 * Defines the current state of the warp's permission requests
 */
public enum RequestState {

    /**
     * When a request for permissions is already in progress
     */
    REQUEST_ONGOING,

    /**
     * No Active permission requests
     */
    NO_PERMISSIONS_REQUESTED,
}
