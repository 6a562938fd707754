/*
 * Mutable boolean flag that starts disabled and changes only through setEnabled.
 */
package app.offers;

public class FlagHolder {
    private boolean enabled = false;

    public FlagHolder() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
