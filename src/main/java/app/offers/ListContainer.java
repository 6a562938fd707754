/*
 * Constructor creates two local string lists that are discarded on return.
 */
package app.offers;

import java.util.ArrayList;

public class ListContainer {
    public ListContainer() {
        ArrayList<String> list1 = new ArrayList<>();
        ArrayList<String> list2 = new ArrayList<>();
    }
}
