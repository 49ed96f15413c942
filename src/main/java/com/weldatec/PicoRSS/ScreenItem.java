/*
 * Plain holder for one field of a screen, with a byte type and four constructor shapes. The shapes
 * are: raw bytes with a URL, text with a size limit, a List with choice labels and values, and
 * text with a second value in altText. Fields outside the chosen shape are left null or 0.
 */
package com.weldatec.PicoRSS;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

// data structure for holding screen items

final class ScreenItem {
    byte type;
    String text;
    byte[] data;
    Item item;
    /**
     * Only the text-with-limit constructor sets this; every other shape leaves it at 0.
     */
    int maxSize;
    String[] choices;
    String[] choiceValues;
    List list;
    String url;
    Command command;

    public ScreenItem(
        byte type,
        byte[] data,
        String url
    ) {
        this.type = type;
        text = null;
        this.data = data;
        item = null;
        maxSize = 0;
        choices = null;
        choiceValues = null;
        list = null;
        this.url = url;
        command = null;
    }

    public ScreenItem(
        byte type,
        String text,
        int maxSize
    ) {
        this.type = type;
        this.text = text;
        item = null;
        this.maxSize = maxSize;
        choices = null;
        choiceValues = null;
        list = null;
        data = null;
        url = null;
        command = null;
    }

    public ScreenItem(
        byte type,
        List list,
        String[] choices,
        String[] choiceValues,
        Command command,
        CommandListener parent
    ) {
        this.type = type;
        data = null;
        text = null;
        item = null;
        this.choices = choices;
        this.choiceValues = choiceValues;
        this.list = list;
        // Building this entry changes the List itself, giving it its listener and command, so list
        // must not be null.
        this.list.setCommandListener(parent);
        this.list.addCommand(command);
        url = null;
        this.command = null;
    }

    public ScreenItem(
        byte type,
        String text,
        String fieldValue
    ) {
        this.type = type;
        data = null;
        this.text = text;
        item = null;
        // altText is set only by this constructor and stays null in the others.
        this.altText = fieldValue;
        choices = null;
        choiceValues = null;
        list = null;
        url = null;
        command = null;
    }

    String altText;
}
