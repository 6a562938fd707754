package token;

/**
 * Handed to a listener asked for a rationale; continuing carries the permission request on.
 */
public interface PermissionToken {
    /**
     * The listener calls this to resume a request paused for a rationale.
     */
    void continuePermissionRequest();
}
