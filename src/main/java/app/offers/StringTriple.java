/*
 * Read-only triple of strings that all stay empty, since nothing assigns them after
 * initialization.
 */
package app.offers;

public class StringTriple {
    private String first = "";
    private String second = "";
    private String third = "";

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }

    public String getThird() {
        return this.third;
    }
}
