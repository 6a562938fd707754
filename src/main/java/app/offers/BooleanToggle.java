/*
 * Callback with a single boolean hook whose default body does nothing.
 */
package app.offers;

public class BooleanToggle {
    public void onToggled(boolean value) {
    }
}
