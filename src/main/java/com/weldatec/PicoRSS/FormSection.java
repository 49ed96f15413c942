package com.weldatec.PicoRSS;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * One form and its state; pending holds ImageAnimators until releasePending stops them.
 */
final class FormSection {

    protected String title;
    protected Form form;
    protected Vector entries;
    protected byte kind;
    protected byte[] payload;
    protected Vector headers;
    protected Vector children;
    protected Item selectedItem;
    protected Vector pending;
    protected boolean visible;
    protected byte level;
    protected boolean enabled;
    protected boolean expanded;

    public FormSection(
        String formTitle,
        String sectionTitle,
        byte type,
        boolean visible,
        byte level,
        boolean enabled,
        boolean expanded
    ) {
        form = new Form(formTitle);
        entries = new Vector();
        headers = new Vector();
        pending = new Vector();
        title = sectionTitle;
        children = null;
        kind = type;
        payload = null;
        selectedItem = null;
        this.visible = visible;
        this.level = level;
        this.enabled = enabled;
        this.expanded = expanded;
    }

    // release any pending animators

    public final void releasePending() {
        if (pending != null) {
            int size = pending.size();
            for (int i = 0; i < size; i++) {
                ((ImageAnimator)pending.elementAt(i)).stopped = true;
            }
            // Setting pending to null makes a second call do nothing, but nothing can be added to
            // it afterwards.
            pending = null;
        }
    }
}
