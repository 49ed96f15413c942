package com.weldatec.PicoRSS;

import javax.microedition.lcdui.List;

// data structure for handling lists of links

final class ListSelection {
    /**
     * values and external are parallel arrays for the items of the list.
     */
    public ListSelection(List list, String[] values, boolean[] external) {
        this.list = list;
        this.values = values;
        this.external = external;
    }

    List list;
    String[] values;
    boolean[] external;
}
