/*
 * Constructor creates a local string map that is discarded on return.
 */
package app.offers;

import java.util.HashMap;

public class MapHolder {
    public MapHolder() {
        HashMap<String, String> map = new HashMap<>();
    }
}
