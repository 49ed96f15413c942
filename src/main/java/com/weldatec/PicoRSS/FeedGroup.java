/*
 * Group of entries with an id taken from the shared PicoRSS.nextGroupId counter and then
 * incremented, plus an action string and a POST flag.
 */
package com.weldatec.PicoRSS;

import java.util.Vector;

final class FeedGroup {
    protected int id;
    protected String action;
    protected Vector entries;
    protected boolean usePost;

    public FeedGroup() {
        id = PicoRSS.nextGroupId++;
        action = null;
        entries = new Vector();
        usePost = false;
    }
}
