package com.weldatec.PicoRSS;

import java.util.Vector;

final class FeedGroup {
    protected int id;
    protected String name;
    protected Vector entries;
    protected boolean collapsed;

    public FeedGroup() {
        // Takes a unique id from a shared counter; creating groups on several threads at once
        // could race on it.
        id = PicoRSS.selectedIndex++;
        name = null;
        entries = new Vector();
        collapsed = false;
    }
}
