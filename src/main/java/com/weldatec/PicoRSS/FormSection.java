/*
 * State of one displayed page: its Form, source URL, kind byte, raw payload bytes, entry and group
 * lists, child sections, selected item and display options. It also keeps the list of
 * ImageAnimator objects still running for the page. releasePending stops those animators by
 * setting each stopped flag.
 */
package com.weldatec.PicoRSS;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

final class FormSection {

    protected String url;
    protected Form form;
    protected Vector entries;
    protected byte kind;
    protected byte[] payload;
    protected Vector groups;
    protected Vector children;
    protected Item selectedItem;
    protected Vector pending;
    protected boolean imagesOn;
    protected byte layoutStyle;
    protected boolean recordReply;
    protected boolean zoomMode;

    public FormSection(
        String title,
        String url,
        byte type,
        boolean imagesOn,
        byte layoutStyle,
        boolean recordReply,
        boolean zoomMode
    ) {
        form = new Form(title);
        entries = new Vector();
        groups = new Vector();
        pending = new Vector();
        this.url = url;
        // children starts as null, unlike the empty entries, groups and pending lists, so code
        // using it has to check for null.
        children = null;
        kind = type;
        payload = null;
        selectedItem = null;
        this.imagesOn = imagesOn;
        this.layoutStyle = layoutStyle;
        this.recordReply = recordReply;
        this.zoomMode = zoomMode;
    }

    // release any pending animators

    public final void releasePending() {
        if (pending != null) {
            int size = pending.size();
            for (int i = 0; i < size; i++) {
                ((ImageAnimator)pending.elementAt(i)).stopped = true;
            }
            // Clearing the list makes a second call a no-op. Any later use of pending must handle
            // null.
            pending = null;
        }
    }
}
