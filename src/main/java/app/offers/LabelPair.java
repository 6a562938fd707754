/*
 * Read-only pair of strings that both stay empty, having no setters.
 */
package app.offers;

public class LabelPair {
    private String first = "";
    private String second = "";

    public String getFirst() {
        return first;
    }
    public String getSecond() {
        return second;
    }
}
