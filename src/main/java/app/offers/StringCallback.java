/*
 * Callback pairing accept and reject string hooks, both no-ops by default.
 */
package app.offers;

public class StringCallback {
    public void onAccepted(String value) {
    }

    public void onRejected(String value) {
    }
}
