package com.weldatec.PicoRSS;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

// data structure for holding screen items

final class ScreenItem {
    byte type;
    String text;
    byte[] data;
    Item item;
    int value;
    String[] choices;
    String[] choiceValues;
    List list;
    String tag;
    Command command;

    public ScreenItem(
        byte type,
        byte[] data,
        String tag
    ) {
        this.type = type;
        text = null;
        this.data = data;
        item = null;
        value = 0;
        choices = null;
        choiceValues = null;
        list = null;
        this.tag = tag;
        command = null;
    }

    public ScreenItem(
        byte type,
        String text,
        int value
    ) {
        this.type = type;
        this.text = text;
        item = null;
        this.value = value;
        choices = null;
        choiceValues = null;
        list = null;
        data = null;
        tag = null;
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
        ((Displayable) this.list).setCommandListener(parent);
        ((Displayable) this.list).addCommand(command);
        tag = null;
        this.command = null;
    }

    public ScreenItem(
        byte type,
        String text,
        String tooltip
    ) {
        this.type = type;
        data = null;
        this.text = text;
        item = null;
        this.altText = tooltip;
        choices = null;
        choiceValues = null;
        list = null;
        tag = null;
        command = null;
    }

    String altText;
}
