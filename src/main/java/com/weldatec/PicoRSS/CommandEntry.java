/*
 * Bundles a UI Command with the Item it belongs to, a byte type tag and whatever the command acts
 * on, held in the untyped payload field. Each constructor fills one shape: a ListSelection, a
 * String value with a URL, a ScreenItem, or a String value with raw bytes. Fields a shape does not
 * use are set to null, so whoever reads payload has to know which shape built the entry.
 */
package com.weldatec.PicoRSS;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

// data structure for holding commands and the data they act on

final class CommandEntry {
    public Command command;

    public CommandEntry(Command com, Item item, byte type, ListSelection selection) {
        // list selections always get type 18; the type argument is ignored
        this.type = 18;
        command = com;
        this.item = item;
        url = null;
        data = null;
        payload = selection;
    }

    public CommandEntry(Command com, Item item, byte type, String value, String url) {
        this.type = type;
        command = com;
        this.item = item;
        this.url = url;
        data = null;
        payload = value;
    }

    public CommandEntry(Command com, Item item, byte type, ScreenItem screenItem) {
        this.type = type;
        command = com;
        this.item = item;
        url = null;
        data = null;
        payload = screenItem;
    }

    public CommandEntry(Command com, Item item, byte type, String value, byte[] data) {

        this.type = type;
        command = com;
        this.item = item;
        url = null;
        this.data = data;
        payload = value;
    }

    public byte type;
    /**
     * No constructor sets imageOps, so it stays at the Java default of 0 until assigned directly.
     */
    public byte imageOps;
    public Item item;
    public String url;
    public byte[] data;
    public Object payload;
}
