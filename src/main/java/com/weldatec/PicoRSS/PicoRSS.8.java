package com.weldatec.PicoRSS;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

public class PicoRSS extends MIDlet implements PageListener, CommandListener, ItemCommandListener, RecordComparator
{
    private List activeFeedList;
    private List feedList;
    private Hashtable visitedLinks;
    private Image headerImage;
    private Image feedImage;
    private String pendingUrl; // selected in My Library
    private String articleTitle; // title of article

    public static long bytesRead = 0L;
    public static long bytesTotal = 0L;

    static Display display;

    private MediaPlayerForm textForm;
    private String currentTitle;
    private Vector pageHistory;
    private Vector contacts = new Vector();

    public static int mode = 0;
    public static TextBox textBox = null;
    public static boolean refreshing;
    public static boolean articleHasImage;

    private DataInputStream dataStream = null;
    private int pageIndex;

    private static Command showTextCommand;
    private static Command dismissCommand;
    private static Command retryCommand;
    private static Command zoomInCommand;
    private static Command zoomOutCommand;
    static final Command attachmentsCommand;
    static final Command closeCommand;
    private static Command selectCommand;
    private static Command cancelCommand2;
    private static Command backCommand3;
    private static Command openLinksCommand;

    private FeedLoader worker = null;

    private String currentUrl;
    private boolean isSecure;
    private byte fontSize;
    private boolean cancelled;

    public static Settings settings;
    public static String appName;
    public static String appVersion;

    private static Font bodyFont;

    private boolean debugMode = false;

    public static com.weldatec.contacts.FeedParser contactsApi;
    public static com.weldatec.a.PlatformBridge fileSaver;
    public static com.weldatec.media.ImageLoader mediaCache;
    public static com.weldatec.sms.SenderBase contactImporter;
    public static com.weldatec.mms.SenderBase deviceInfo;

    // builds a page from the items read off the data stream until it ends
    private void showContent(byte type) {
        String title = null;
        if (debugMode) {
            title = "Zoom Image";
        }
        else if (type == 5 || type == 10) {
            title = currentUrl == null || !currentUrl.startsWith("event://") ? currentUrl : "";
        }
        else if (type == 18) {
            title = "OCR Results";
        }
        else if (type == 30) {
            title = "Tweet Results";
        }
        else if (type == 32) {
            title = articleTitle != null ? articleTitle : "Article";
        }

        if (title == null) {
            title = "Msg Body";
        }

        PageState state = new PageState(title, currentUrl, type, isSecure, fontSize, cancelled, debugMode);

        if (dataStream == null && settings.compressed && settings.fontSize > 0) {
            // release oldest payloads
            int count = 0;
            for (int i = 0, u = pageHistory.size(); i < u; i++) {
                PageState s = (PageState) pageHistory.elementAt(i);
                if (s != null && s.payload != null) {
                    count++;
                }
            }

            if (count >= settings.fontSize) {
                count = count - settings.fontSize + 1;
                for (int i = 0, u = pageHistory.size(); i < u && count > 0; i++) {
                    PageState s = (PageState) pageHistory.elementAt(i);
                    if (s == null || s.payload == null) {
                        continue;
                    }

                    count--;
                    s.payload = null;
                    s.form.removeCommand(dismissCommand);
                }
            }
        }

        pageHistory.addElement(state);
        state.form.setCommandListener(this);
        state.form.addCommand(backCommand3);
        state.form.addCommand(attachmentsCommand);

        if (settings.ready && !debugMode) {
            state.form.addCommand(zoomInCommand);
            state.form.addCommand(zoomOutCommand);
        }

        state.form.setTicker(new Ticker("Loading..."));

        display.setCurrent(state.form);

        // groups of form entries that are still open
        Vector groupStack = new Vector();

        if (pendingUrl != null && pendingUrl.length() != 0) {
            // mark the link as visited
            String url = pendingUrl;
            if (url != null && url.length() != 0 && visitedLinks != null
                && !visitedLinks.containsKey(url)) {
                RecordStore rs = null;
                try {

                    rs = RecordStore.openRecordStore("PicoRSSr", true);

                    final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
                    final DataOutputStream _dos = new DataOutputStream(_baos);
                    _dos.writeUTF(url);
    
                    _dos.writeLong(new Date().getTime());

                    _dos.flush();
    
                    final byte[] _bytes = _baos.toByteArray();
                    
                    rs.addRecord(_bytes, 0, _bytes.length);
                } catch (Exception ex) {
                }
                finally {
                    visitedLinks.put(url, "");
                    feedList.set(feedList.getSelectedIndex(), feedList.getString(feedList.getSelectedIndex()), headerImage);

                    closeStore(null, rs);
                        
                }
            }
            pendingUrl = null;
        }

        try {
            boolean breakLine = false;
            boolean breakLine2 = false;
            String title2 = null;
            for (;;) {
                if (breakLine2) {
                    breakLine2 = false;
                    breakLine = true;
                }

                try {

                    Item item = null;
                    Command hs = null;
                    boolean bigImage = false;

                    final byte code = readByte();
                    switch (code) {
                        case 1: {
                            // plain text
                            byte style = readByte();
                            String text = readString();

                            while (text != null && text.length() != 0) {
                                if (text.charAt(0) == '\n') {
                                    // skip leading line break(s)
                                    breakLine = true;
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(1);
                                    }
                                }
                                else if (text.charAt(0) == ' ') {
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(1);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            while (text != null && text.length() != 0) {
                                final int textCount = text.length();
                                if (text.charAt(textCount - 1) == '\n') {
                                    // skip trailing line break(s)
                                    breakLine2 = true;
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else if (text.charAt(textCount - 1) == ' ') {
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            if (text != null && text.length() != 0) {
                                appendSpacerIfNeeded(state, breakLine);
                                StringItem textItem = new StringItem(null, text);
                                state.entries.addElement(new CommandEntry(null, textItem, (byte) 11, null, null));
                                applyFontStyle(textItem, style);
                                if (breakLine) {
                                    breakLine = false;
                                    textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                                }
                                state.form.append(textItem);
                            }
                            break;
                        }

                        case 3: {
                            // image
                            boolean lazyImage = readBoolean();
                            byte[] bytes;
                            String subTitle;
                            String link;
                            if (!lazyImage) {
                                bigImage = readBoolean();
                                bytes = readBytes(readInt());
                                subTitle = readString();
                                link = readString();
                            }
                            else {
                                bigImage = false;
                                bytes = null;
                                subTitle = readString();
                                link = readString();
                            }

                            if (lazyImage) {
                                item = loadImageItem(state);
                            }
                            else {
                                try {
                                    item = new ImageItem(null, Image.createImage(bytes, 0, bytes.length), 0, null);
                                } catch (Exception e) {

                                    item = null;
                                }
                            }

                            if (item != null) {
                                if (bigImage) {
                                    item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
                                }

                                if (bigImage) {
                                    hs = new Command("Open", Command.ITEM, 1);
                                    state.entries.addElement(new CommandEntry(hs, item, (byte) 3, subTitle, subTitle));
                                    break;
                                }

                                byte cc = 0;
                                if (!debugMode && !lazyImage) {
                                    cc = 7;
                                }

                                if (fileSaver != null && !lazyImage) {
                                    if (debugMode) {
                                        hs = new Command("Save", Command.ITEM, 4);
                                        item.addCommand(hs);
                                        state.entries.addElement(new CommandEntry(hs, item, (byte) 8, currentUrl, bytes));
                                    }
                                    else {
                                        cc |= 8;
                                    }
                                }

                                hs = new Command("Share", Command.ITEM, 4);
                                item.addCommand(hs);
                                state.entries.addElement(new CommandEntry(hs, item, (byte) 21, subTitle, bytes));

                                if (cc != 0) {
                                    hs = new Command("Image", Command.ITEM, 2);
                                    item.addCommand(hs);
                                    CommandEntry ce = new CommandEntry(hs, item, (byte) 22, subTitle, subTitle);
                                    ce.payload = bytes;
                                    ce.code = cc;
                                    state.entries.addElement(ce);
                                }

                                if (link != null && link.length() != 0) {
                                    hs = new Command("Select link", Command.ITEM, 3);
                                    item.addCommand(hs);
                                    state.entries.addElement(new CommandEntry(hs, item, (byte) 2, subTitle, link));
                                }
                            }
                            break;
                        }

                        case 4: {
                            // hyperlink
                            bigImage = readBoolean();
                            String text = readString();
                            String url = readString();
                            byte style = readByte();

                            while (text != null && text.length() != 0 && text.charAt(0) == '\n') {
                                // skip leading line break(s)
                                breakLine = true;
                                if (text.length() == 1) {
                                    text = null;
                                }
                                else {
                                    text = text.substring(1);
                                }
                            }

                            while (text != null && text.length() != 0) {
                                final int textCount = text.length();
                                if (text.charAt(textCount - 1) == '\n') {
                                    // skip trailing line break(s)
                                    breakLine2 = true;
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else if (text.charAt(textCount - 1) == ' ') {
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            if (text == null || text.length() == 0) {
                                text = url;
                                if (url == null || text.length() == 0) {
                                    break;
                                }
                            }

                            appendSpacerIfNeeded(state, breakLine);

                            boolean canSMS = false;
                            boolean canPhone = false;
                            boolean canEmail = false;
                            String toEmail = null;
                            if (!bigImage && url.startsWith("mailto:")) {
                                toEmail = url;
                                toEmail = toEmail == null || toEmail.length() == 0 ? null : toEmail.length() < 9 ? null : toEmail.substring(7).trim();
                                canEmail = toEmail != null && toEmail.length() != 0;
                            }

                            // match address?
                            FeedEntry match;
                            if (canEmail && (contactImporter != null || deviceInfo != null) &&
                                (match = findMatchingFeed(new FeedEntry(text), contacts)) != null) {
                                if (isFeedAddress(match)) {
                                    canSMS = true;
                                }
                                if (match.extra != null && match.extra.length() != 0) {
                                    canPhone = true;
                                }
                            }

                            boolean isCustom = (canEmail && !canSMS && !canPhone);

                            item = new StringItem(null, text, isCustom ? Item.PLAIN : Item.HYPERLINK);
                            if (bigImage) {
                                item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                            }

                            applyFontStyle((StringItem)item, style);

                            if (url != null) {
                                Command shareCommand = new Command("Share", Command.ITEM, 4);
                                item.addCommand(shareCommand);
                                state.entries.addElement(new CommandEntry(shareCommand, item, (byte) 21, url, url));
                            }

                            if (!canEmail) {
                                // simple hyperlink item
                                hs = new Command("Select link", Command.ITEM, 1);
                                state.entries.addElement(new CommandEntry(hs, item, bigImage ? (byte) 3 : (byte) 2, url, url));
                            }

                            if (canSMS) {
                                // SMS contact
                                Command smsCommand = new Command(new StringBuffer().append("SMS '").append(text).append("'").toString(), Command.ITEM, 2);
                                item.addCommand(smsCommand);
                                state.entries.addElement(new CommandEntry(smsCommand, item, (byte) 12, toEmail, text));
                                if (hs == null) {
                                    hs = smsCommand;
                                }
                            }

                            if (canPhone) {
                                // phone contact
                                Command phoneCommand = new Command(new StringBuffer().append("Phone '").append(text).append("'").toString(), Command.ITEM, 2);
                                item.addCommand(phoneCommand);
                                state.entries.addElement(new CommandEntry(phoneCommand, item, (byte) 13, toEmail, text));
                            }
                            break;
                        }

                        case 5: {
                            title2 = readString();
                            state.form.setTitle(title2);
                            break;
                        }

                        case 8: {
                            String msg = readString();
                            if (msg != null && msg.length() != 0) {
                                settings.searchText = msg;
                                saveSettings();
                            }
                            break;
                        }

                        case 9: {
                            // launch external browser
                            String link = readString();
                            try {
                                platformRequest(link);
                            } catch (Exception ex) {
                                showAlert((byte) 122, (byte) 1, "Cannot display this URL");
                            }

                            break;
                        }

                        case 10: {
                            // open a new group
                            FeedGroup group = new FeedGroup();
                            group.name = readString();
                            group.collapsed = readBoolean();
                            groupStack.addElement(group);
                            breakLine = true;
                            break;
                        }

                        case 11: {
                            // form input entry
                            byte what = readByte();
                            String text = null;
                            ScreenItem entry = null;

                            if (what == 3 && readBoolean()) {
                                byte[] data = readBytes(readInt());
                                String value2 = readString();
                                entry = new ScreenItem(what, data, value2);
                            }

                            int choice = 0;
                            String value = null;
                            String label = null;
                            boolean isSelected = true;

                            if (entry == null) {
                                if (what != 5 && what != 7) {
                                    text = readString();
                                }

                                if (what == 4) {
                                    value = readString();
                                }
                                else {
                                    choice = readInt();
                                }

                                if (what == 4) {
                                    entry = new ScreenItem(what, text, value);
                                }
                                else if (what != 5 && what != 7) {
                                    entry = new ScreenItem(what, text, choice);
                                }
                                else {
                                    // a selection
                                    int listType;
                                    if (what == 5) {
                                        listType = List.EXCLUSIVE;
                                    }
                                    else {
                                        listType = List.MULTIPLE;
                                    }

                                    List oneOf = new List("View list", listType);
                                    String[] urls = null;
                                    String[] texts = null;
                                    if (choice > 0) {
                                        urls = new String[choice];
                                        texts = new String[choice];
                                    }

                                    for (int i = 0; i < choice; i++) {
                                        urls[i] = readString();
                                        texts[i] = readString();

                                        String name = readString(); // item title
                                        int x = oneOf.append(name, null);

                                        if ((settings.itemCount & 1) == 0) {
                                            oneOf.setFont(x, bodyFont);
                                        }
                                        if (readBoolean()) {
                                            oneOf.setSelectedIndex(x, true);
                                        }
                                    }

                                    entry = new ScreenItem(what, oneOf, urls, texts, selectCommand, this);
                                }

                                label = readString();
                                if (label == null || label.length() == 0) {
                                    label = null;
                                }
                                if (what == 3) {
                                    entry.altText = readString();
                                    String tag2 = readString();
                                    entry.tag = tag2;
                                }
                                else if (what == 1) {
                                    isSelected = readBoolean();
                                }
                            }

                            boolean top = false;
                            if (groupStack.size() == 0) {
                                top = true;
                                groupStack.addElement(new FeedGroup());
                            }
                            FeedGroup group = (FeedGroup)groupStack.lastElement();
                            group.entries.addElement(entry);

                            switch (entry.type) {
                                case 1:
                                case 2: {
                                    entry.item = createTextField(null, label, entry.value, entry.type == 2 ? TextField.PASSWORD : TextField.ANY);

                                    if (isSelected) {
                                        state.form.append(entry.item);
                                    }

                                    state.entries.addElement(new CommandEntry(null, entry.item, entry.type == 1 ? (byte) 19 : (byte) 20, entry));

                                    break;
                                }

                                case 3: {
                                    // submit button
                                    if (entry.data == null) {
                                        // text only
                                        item = new StringItem(null, entry.text, Item.BUTTON);
                                        ((StringItem)item).setFont(bodyFont);
                                    }
                                    else {
                                        try {
                                            item = new ImageItem(null, Image.createImage(entry.data, 0, entry.data.length), 0, "Submit");
                                        } catch (Exception e) {

                                            item = null;
                                        }
                                    }

                                    hs = new Command("Submit", Command.ITEM, 1);
                                    entry.command = hs;

                                    state.entries.addElement(new CommandEntry(hs, item, (byte) 4, null, new StringBuffer().append("").append(group.id).toString()));

                                    break;
                                }

                                case 5:
                                case 7: {
                                    // selection items
                                    entry.item = new StringItem(null, "View list", Item.BUTTON);
                                    item = entry.item;
                                    ((StringItem)item).setFont(bodyFont);
                                    hs = new Command("Select", Command.ITEM, 1);

                                    state.entries.addElement(new CommandEntry(hs, item, entry.type == 5 ? (byte) 14 : (byte) 16, entry));

                                    break;
                                }

                                default:
                                    break;
                            }

                            if (top) {
                                FeedGroup prev = (FeedGroup)groupStack.lastElement();
                                groupStack.removeElement(prev);
                                state.headers.addElement(prev);
                            }
                            break;
                        }

                        case 12: {
                            // close the current group
                            if (groupStack.size() > 0) {
                                FeedGroup group = (FeedGroup)groupStack.lastElement();
                                groupStack.removeElement(group);
                                state.headers.addElement(group);
                            }
                            break;
                        }

                        case 13: {
                            String text = readString();
                            String phoneNumber = readString();
                            item = new StringItem(null, text, Item.HYPERLINK);
                            ((StringItem)item).setFont(bodyFont);
                            hs = new Command("Phone", Command.ITEM, 1);
                            state.entries.addElement(new CommandEntry(hs, item, (byte) 6, phoneNumber, phoneNumber));
                            break;
                        }

                        case 14: {
                            currentTitle = readString();

                            state.form.setTitle(currentTitle);
                            textForm = new MediaPlayerForm(display, currentTitle, state.form, true, mediaCache, null);

                            textForm.setCommandListener(this);
                            display.setCurrent(textForm);

                            if (!textForm.start2()) {
                                textForm.stop(false);
                                break;
                            }
                            if (fileSaver != null) {
                                textForm.addCommand(cancelCommand2);
                            }
                            break;
                        }

                        case 15: {
                            readString();
                            break;
                        }

                        case 16: {
                            int choice = readInt();
                            if (choice > 0) {
                                // a selection
                                boolean multiple = readBoolean();
                                String listTitle = "View list";
                                String path = readString();
                                List oneOf = new List(listTitle, multiple ? List.MULTIPLE : List.EXCLUSIVE);
                                String[] urls = new String[choice];
                                String[] texts = new String[choice];

                                for (int i = 0; i < choice; i++) {
                                    urls[i] = path;
                                    String name = readString(); // item title
                                    int x = oneOf.append(name, null);
                                    if ((settings.itemCount & 1) == 0) {
                                        oneOf.setFont(x, bodyFont);
                                    }

                                    texts[i] = readString();
                                    if (readBoolean()) {
                                        oneOf.setSelectedIndex(x, true);
                                    }
                                }
                                ScreenItem entry = new ScreenItem((byte) 6, oneOf, urls, texts, selectCommand, this);

                                boolean top = false;
                                if (groupStack.size() == 0) {
                                    top = true;
                                    groupStack.addElement(new FeedGroup());
                                }
                                FeedGroup group = (FeedGroup)groupStack.lastElement();
                                group.entries.addElement(entry);
                                item = new StringItem(null, listTitle, Item.BUTTON);
                                ((StringItem)item).setFont(bodyFont);
                                entry.item = item;
                                hs = new Command("Select", Command.ITEM, 1);
                                state.entries.addElement(new CommandEntry(hs, item, (byte) 15, entry));

                                if (top) {
                                    FeedGroup prev = (FeedGroup)groupStack.lastElement();
                                    groupStack.removeElement(prev);
                                    state.headers.addElement(prev);
                                }
                            }
                            break;
                        }

                        case 17: {
                            readString();
                            break;
                        }

                        case 18: {
                            // list of links
                            int choice = readInt();
                            if (choice > 0) {
                                String listTitle = fillPlaceholder("(%1) links", new StringBuffer().append("").append(choice).toString());
                                List links = new List(listTitle, List.IMPLICIT);
                                links.addCommand(backCommand3);
                                links.addCommand(openLinksCommand);
                                links.setCommandListener(this);
                                String[] urls = new String[choice];
                                boolean[] flags = new boolean[choice];

                                for (int i = 0; i < choice; i++) {
                                    flags[i] = readBoolean();

                                    String name = readString();
                                    if (name == null || name.length() == 0) {
                                        name = "link";
                                    }
                                    urls[i] = readString();
                                    readByte();

                                    links.append(name, null);
                                }

                                item = new StringItem(null, listTitle, Item.BUTTON);
                                ((StringItem)item).setFont(bodyFont);
                                hs = new Command("Select", Command.ITEM, 1);

                                state.entries.addElement(new CommandEntry(hs, item, (byte) 18, new ListSelection(links, urls, flags)));
                            }
                            break;
                        }

                        case 20: {
                            int os = readInt(); // 0=no title, otherwise a title follows
                            String value = readString();

                            if (display.getCurrent() instanceof Alert) {
                                // append to the alert already shown
                                Alert current = (Alert) display.getCurrent();
                                if (os != 0) {
                                    readString();
                                }
                                current.setString(new StringBuffer().append(current.getString()).append(new StringBuffer().append("\n").append(value).toString()).toString());
                                break;
                            }

                            Alert alert;
                            switch (os) {
                                case 0: {
                                    alert = new Alert("Alert", value, null, AlertType.INFO);
                                    break;
                                }
                                default: {
                                    alert = new Alert(readString(), value, null, AlertType.INFO);
                                    break;
                                }
                            }
                            alert.setTimeout(Alert.FOREVER);
                            display.setCurrent(alert, state.form);

                            while (display.getCurrent() != alert) {
                                Thread.yield();
                                try {
                                    Thread.sleep(1L);
                                }
                                catch (Exception e) {
                                }
                            }

                            break;
                        }

                        case 21: {
                            // title suffix
                            String suffix = readString();
                            if (title2 != null) {
                                state.form.setTitle(new StringBuffer().append(title2).append(suffix).toString());
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    if (item != null && hs != null) {
                        item.setDefaultCommand(hs);
                        item.setItemCommandListener(this);
                    }

                    if (item != null) {
                        if (breakLine) {
                            breakLine = false;
                            item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                        }
                        state.form.append(item);
                    }

                    if (bigImage) {
                        // content line break
                        Spacer spacer = new Spacer(1, 8);
                        spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                        state.form.append(spacer);
                    }

                } catch (IllegalArgumentException e) {
                }
            }
        } catch (Throwable e) {

            if (e instanceof OutOfMemoryError) {
                System.gc();
            }

            // free the uncommited group headers
            while (groupStack.size() > 0) {
                FeedGroup prev = (FeedGroup)groupStack.lastElement();
                groupStack.removeElement(prev);
                state.headers.addElement(prev);
            }

            state.form.removeCommand(attachmentsCommand);

            if (type == 5 || type == 32) {
                if (dataStream == null && !debugMode) {
                    // add retry
                    state.form.addCommand(retryCommand);
                }
            }

            if (state.entries != null) {
                int position = 0;

                for (int i = 0, u = state.entries.size(); i < u; i++) {
                    CommandEntry _itemList = (CommandEntry)state.entries.elementAt(i);
                    if (_itemList.item instanceof StringItem) {
                        break;
                    }
                    position++;
                }

                if (position < state.entries.size()) {
                    state.form.addCommand(showTextCommand);
                }
            }

            if (dataStream == null && settings.compressed) {
                state.form.addCommand(dismissCommand);
            }

            state.form.setTicker(null);

            if (dataStream == null && settings.compressed) {
                state.payload = worker.takeResult();
            }

            // be sure to recover memory
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception ex) {

                }
                dataStream = null;
            }

            debugMode = false; // reset zoom mode
        }
    }
}
