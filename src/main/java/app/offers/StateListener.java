/*
 * Callback with one boolean state hook whose default body does nothing.
 */
package app.offers;

public class StateListener {
    public void onStateChanged(boolean value) {
    }
}
