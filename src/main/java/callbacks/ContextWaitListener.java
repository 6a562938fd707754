/*
 * Listener with one method for a ready context and one for a timeout.
 */
package callbacks;

public interface ContextWaitListener {
    void onContextReady();

    void onTimeout();
}
