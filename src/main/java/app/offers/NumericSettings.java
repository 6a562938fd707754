/*
 * Mutable pair of a float threshold and an int count, both starting at 0 and set without range
 * checks.
 */
package app.offers;

public class NumericSettings {
    private float threshold = 0;
    private int count = 0;

    public float getThreshold() {
        return this.threshold;
    }

    public void setThreshold(float value) {
        this.threshold = value;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
