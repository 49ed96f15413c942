package com.weldatec.PicoRSS;

import javax.microedition.lcdui.List;

// data structure for handling List multi-selects

final class ListSelection {
    /**
     * values and selected are parallel arrays for the items of the list.
     */
    public ListSelection(List list, String[] values, boolean[] selected) {
        this.list = list;
        this.values = values;
        this.selected = selected;
    }

    List list;
    String[] values;
    boolean[] selected;
}
