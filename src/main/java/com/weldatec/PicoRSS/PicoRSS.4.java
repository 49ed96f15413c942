package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class PicoRSS extends MIDlet implements ResultListener, CommandListener, ItemCommandListener, RecordComparator {
    private List feedsList;
    private List headlinesList;
    private Image logoImage;
    private String headlineTitle;
    public static long startTime = 0L;
    public static long lastActivityTime = 0L;
    static Display display;
    private List settingsMenu;
    private Vector pageHistory;
    private List contactsList;
    private int feedsIndex;
    private int headlinesIndex;
    private int savedPagesIndex;
    private int searchIndex;
    private int directoryIndex;
    private List mainMenu = null;
    private List contactsScreen = null;
    private List directoryList;
    private Displayable contactReturnScreen;
    private Displayable contactTargetScreen;
    private Vector contacts = new Vector<>();
    private Displayable recipientReturnScreen;
    private List indexedList;
    private Form contactForm = null;
    private List searchResultsList = null;
    private Form settingsForm = null;
    private Form accountForm = null;
    private List accountList = null;
    private byte alertId;
    private Displayable alertReturnScreen;
    public static int networkState = 0;
    private List letterIndex;
    private List letterContacts;
    private boolean singleSelection;
    private Form callForm;
    private Displayable previousScreen;
    private Form messageForm;
    public static TextBox textBox = null;
    public static boolean splashShown;
    public static boolean initialized;
    private Vector savedPages = new Vector<>();
    private List savedPagesList;
    private Form findForm;
    private String searchText = null;
    private static Command mostPopularCommand = new Command("Most popular", 1, 13);
    private static Command mostRecentCommand = new Command("Most recent", 1, 12);
    private List offlineList;
    private int selectedPageIndex;
    private List groupList;
    private List groupMembersList;
    private Form twitterForm;
    private Displayable twitterReturnScreen;
    private Displayable twitterNextScreen;
    private static Command retryCommand;
    private static Command findCommand;
    private static Command searchCommand;
    private static Command searchNextCommand;
    private static Command savePageCommand;
    private static Command newContactCommand;
    private static Command alphabetCommand;
    private static Command reloadCommand;
    private static Command firstLinkCommand;
    private static Command lastLinkCommand;
    static final Command stopCommand;
    static final Command doneCommand;
    private static Command cancelCommand;
    private static Command saveCommand;
    private static Command openCommand;
    private static Command backCommand;
    private RequestThread worker = null;
    private Object editedItem;
    private Command contactAction;
    public static FeedSettings settings;
    public static String appName;
    public static String appVersion;
    public static String deviceModel;
    public static String localeName;
    public static com.weldatec.service.ServiceClient serviceClient;
    public static com.weldatec.common.Connector connector;
    public static com.weldatec.sms.SmsSender smsSender;
    public static com.weldatec.mms.MmsSender mmsSender;
    private boolean pickingContact;

    /**
     * The current page is the last entry of pageHistory. It is null when the history is empty or
     * missing.
     */
    private void handlePageCommand(Command command) {
        FormSection page = null;
        if (pageHistory != null && pageHistory.size() > 0) {
            page = (FormSection) pageHistory.lastElement();
        }
        if (command == backCommand) {
            cancelRequest();
            // A page opened from a saved copy is not part of the browsing chain, so Back goes
            // straight to the offline list.
            if (page != null && page.fromSavedPage) {
                pageHistory.removeElement(page);
                display.setCurrent(offlineList);
                return;
            }
            // Leaving the last page clears the history and returns to the list that matches the
            // menu selection. Saved pages are checked first, then the directory. Anything other
            // than feeds or headlines goes to the main menu.
            if (pageHistory.size() <= 1) {
                if (pageHistory.size() == 1) {
                    ((FormSection) pageHistory.lastElement()).release();
                }
                clearPageHistory();
                if (isMenuSelected(savedPagesIndex)) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                if (isMenuSelected(directoryIndex)) {
                    display.setCurrent(directoryList);
                    return;
                }
                if (!isMenuSelected(feedsIndex) && !isMenuSelected(headlinesIndex)) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(headlinesList);
                return;
            }
            // Pop and release the current page. The page below it becomes visible again.
            pageHistory.removeElement(page);
            page.release();
            FormSection previous = (FormSection) pageHistory.lastElement();
            display.setCurrent(previous.screen);
            return;
        }
        if (command == stopCommand) {
            cancelRequest();
            // Removing Stop and the ticker makes the page look idle once the request is cancelled.
            page.screen.removeCommand(stopCommand);
            page.screen.setTicker(null);
            return;
        }
        if (command == savePageCommand) {
            FormSection savedPage = page;
            RecordStore store = null;
            boolean saved = true;
            try {
                store = RecordStore.openRecordStore("PicoRSSp", true);
                Displayable screen = savedPage.screen;
                String title = null;
                if (screen != null) {
                    title = screen.getTitle();
                }
                if (title == null) {
                    title = "<Untitled>";
                }
                // Titles longer than 64 characters are cut to 64, then padded. A 4-character title
                // such as "News" gains 61 spaces and reaches 65 characters. A 64-character title
                // gains one space.
                if (title.length() > 64) {
                    title = title.substring(0, 64);
                }
                // Pad the title so that at least 64 bytes can be copied into the record header
                for (int length = title.length(); length <= 64; length++) {
                    title = title.concat(" ");
                }
                byte[] pageData = savedPage.pageData;
                // Only the first 64 bytes of the encoded title are written, into pageData
                // positions 1 to 64. Byte 0 is left as it was, and the whole array, title
                // included, becomes the stored record.
                System.arraycopy(title.getBytes(), 0, pageData, 1, 64);
                int recordId = store.addRecord(pageData, 0, pageData.length);
                savedPages.addElement(new SavedPage(recordId, pageData));
            } catch (Exception e1) {
                saved = false;
            } finally {
                closeRecords(null, store);
            }
            if (!saved) {
                // If the save fails, the page keeps its Save command and data, so the user can try
                // again.
                showAlert((byte) -104, (byte) 3, "Unable to save this web page");
                return;
            }
            // A saved page loses its Save command and its pageData. This keeps the same page from
            // being stored twice.
            savedPage.screen.removeCommand(savePageCommand);
            savedPage.pageData = null;
            showAlert((byte) -105, (byte) 1, formatMessage("Web page has been successfully saved in '%1 -> Saved Pages'", "PicoRSS"));
        } else if (command == reloadCommand) {
            if (pageHistory != null && pageHistory.size() > 0) {
                FormSection current;
                // Reload drops the current page and requests it again with the same type, mode,
                // body and headers.
                if ((current = (FormSection) pageHistory.lastElement()) != null && current.url != null) {
                    pageHistory.removeElement(current);
                    current.release();
                    preparePageRequest(current.pageType, true, current.requestMode, current.requestData, current.requestHeaders, null);
                    // Page type 32 gets the headline title back, or a placeholder when none is
                    // known.
                    if (current.pageType == 32) {
                        if (headlineTitle == null) {
                            headlineTitle = "<headline>";
                        }
                        setTitleText(headlineTitle);
                    }
                    setRequestUrl(current.url);
                    ((Thread) worker).start();
                }
                return;
            }
        } else {
            if (command == findCommand) {
                findForm = createForm("Find");
                // The search field is prefilled with the last search text, at most 128 characters.
                findForm.append(createTextField("Search for: ", searchText, 128, 0));
                // ChoiceGroup type 2 is MULTIPLE. Its single box starts from the stored
                // exact-match setting.
                ChoiceGroup group = new ChoiceGroup(null, 2, new String[]{"Exact match"}, null);
                group.setSelectedIndex(0, settings.exactMatch);
                findForm.append(group);
                findForm.addCommand(cancelCommand);
                findForm.addCommand(searchNextCommand);
                findForm.addCommand(searchCommand);
                findForm.setCommandListener(this);
                display.setCurrent(findForm);
                return;
            }
            Vector links;
            // First and last link act only when the current page has at least one link.
            if ((command == firstLinkCommand || command == lastLinkCommand) && page != null && (links = page.links) != null && links.size() > 0) {
                Link link;
                if (command == firstLinkCommand) {
                    link = (Link) links.elementAt(0);
                } else {
                    link = (Link) links.elementAt(links.size() - 1);
                }
                if (link != null && link.url != null) {
                    openLink(link.url, page.screen);
                }
            }
        }
    }

    /**
     * Returns 0 for a null list, an empty list, or when reading the flags throws.
     */
    private static int selectedCount(List list) {
        if (list == null) {
            return 0;
        }
        int size;
        if ((size = list.size()) == 0) {
            return 0;
        }
        // getSelectedFlags needs an array at least as long as the list.
        boolean[] flags = new boolean[size];
        try {
            return list.getSelectedFlags(flags);
        } catch (Exception e1) {
            return 0;
        }
    }

    // A contact can receive a message if it has an address usable by an available sender
    private static boolean hasMessageAddress(Contact contact) {
        boolean reachable = false;
        // MMS accepts either a phone number or an email address, while SMS needs a phone number.
        if (mmsSender != null && (contact.phone != null && contact.phone.length() != 0 || contact.email != null && contact.email.length() != 0)) {
            reachable = true;
        }
        if (smsSender != null && contact.phone != null && contact.phone.length() != 0) {
            reachable = true;
        }
        return reachable;
    }

    /**
     * Selected contacts that no sender can reach are deselected in the list. The return value is
     * false if any were dropped. Each accepted contact adds one line, " name\n", so the buffer
     * stays empty when no contact qualifies.
     */
    private boolean collectRecipients(String s1, List list, StringBuffer buffer) {
        boolean allAdded = true;
        int size;
        boolean[] flags = new boolean[size = list.size()];
        list.getSelectedFlags(flags);
        for (int i1 = 0; i1 < size; i1++) {
            if (flags[i1]) {
                Contact contact;
                if (hasMessageAddress(contact = new Contact(list.getString(i1)))) {
                    buffer.append(new StringBuffer().append(" ").append(contact.toDisplayString()).append("\n").toString());
                } else {
                    allAdded = false;
                    list.setSelectedIndex(i1, false);
                }
            }
        }
        return allAdded;
    }

    private void handleContactsCommand(Command command, Displayable displayable) {
        if (command == alphabetCommand) {
            // Only letters that start at least one contact are listed. Open is added only when
            // some letter exists, so it never acts on an empty list.
            StringBuffer letters = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            // The contacts screen in view is remembered, so the letter lists can return to it.
            indexedList = (List) display.getCurrent();
            letterIndex = new List("A-Z", 3);
            letterIndex.setCommandListener(this);
            letterIndex.addCommand(backCommand);
            StringBuffer letter = new StringBuffer();
            int length = letters.length();
            for (int i1 = 0; i1 < length; i1++) {
                letter.setLength(0);
                letter.append(letters.charAt(i1));
                if (hasContactsStartingWith(letter.toString())) {
                    letterIndex.append(letter.toString(), null);
                }
            }
            if (letterIndex.size() > 0) {
                letterIndex.addCommand(openCommand);
            }
            display.setCurrent(letterIndex);
            return;
        }
        if (command == mostPopularCommand) {
            showMostPopular();
            return;
        }
        if (command == mostRecentCommand) {
            showMostRecent();
            return;
        }
        if (command == cancelCommand) {
            showConfirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
            return;
        }
        if (command == doneCommand) {
            if (recipientReturnScreen == messageForm) {
                StringBuffer buffer = new StringBuffer();
                boolean allAdded = collectRecipients(null, contactsList, buffer);
                // An empty buffer means no selected contact could be used.
                if (buffer.length() == 0) {
                    showAlert((byte) -111, (byte) 3,
                            "Select at least one contact to send to. If you currently have no contacts, select 'New Contact' to create a contact.");
                } else {
                    int size;
                    // The message form holds the message field first. A "To" item is appended
                    // after it, or updated if it already exists.
                    if ((size = messageForm.size()) == 1) {
                        messageForm.append(new StringItem("To: ", buffer.toString()));
                    } else if (size >= 2) {
                        int i1;
                        // Update an existing "To" item if the form already has one
                        for (i1 = 1; i1 < size; i1++) {
                            Item item;
                            StringItem toItem;
                            String label;
                            if ((item = messageForm.get(i1)) != null && item instanceof StringItem
                                    && (label = (toItem = (StringItem) item).getLabel()) != null
                                    && label.startsWith("To")) {
                                toItem.setText(buffer.toString());
                                break;
                            }
                        }
                        // No "To" item was found. It goes after an image at position 1 when there
                        // is one, otherwise at position 1.
                        if (i1 == size) {
                            int position;
                            if (messageForm.get(1) instanceof ImageItem) {
                                position = 2;
                            } else {
                                position = 1;
                            }
                            messageForm.insert(position, new StringItem("To: ", buffer.toString()));
                        }
                    }
                    // If some contacts were dropped, an alert says so before going back to the
                    // message form.
                    if (allAdded) {
                        showMessageForm();
                        return;
                    }
                    showAlert((byte) -92, (byte) 2,
                            "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                }
            } else {
                // Screens other than the message form and the call form just get the list back.
                if (recipientReturnScreen != callForm) {
                    display.setCurrent(recipientReturnScreen);
                    return;
                }
                boolean hasPhone = false;
                int selectedIndex;
                String string;
                Contact contact;
                if ((selectedIndex = contactsList.getSelectedIndex()) != -1 && (string = contactsList.getString(selectedIndex)) != null
                        && string.length() != 0 && (contact = new Contact(string)).phone != null && contact.phone.length() != 0) {
                    ((TextField) callForm.get(0)).setString(contact.phone);
                    hasPhone = true;
                }
                if (!hasPhone) {
                    showAlert((byte) -87, (byte) 3, "This contact has no phone number");
                    return;
                }
                display.setCurrent(callForm);
            }
        } else if (command == newContactCommand) {
            editedItem = null;
            contactAction = newContactCommand;
            showContactForm(recipientReturnScreen, displayable);
        }
    }

    private void handleLetterContactsCommand(Command command) {
        if (command == cancelCommand) {
            display.setCurrent(letterIndex);
            return;
        }
        if (command == doneCommand) {
            // Done writes the letter list's selection back through applyLetterSelection. Cancel
            // returns to the letters without applying it.
            applyLetterSelection(letterContacts);
            display.setCurrent(indexedList);
        }
    }

    private void handleLetterIndexCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(indexedList);
            return;
        }
        // SELECT opens a letter only when the selectMarksOnly setting is off.
        if (command == openCommand || command == List.SELECT_COMMAND && !settings.selectMarksOnly) {
            String letter = letterIndex.getString(letterIndex.getSelectedIndex());
            // List type 1 (EXCLUSIVE) for single selection, otherwise type 2 (MULTIPLE).
            this.letterContacts = new List(letter, singleSelection ? 1 : 2);
            int size = indexedList.size();
            // Copy the contacts starting with the chosen letter, keeping their selection
            for (int i1 = 0; i1 < size; i1++) {
                Contact contact = new Contact(indexedList.getString(i1));
                if (matchesLetter(letter, contact)) {
                    int appended = letterContacts.append(contact.toDisplayString(), null);
                    // Marks already made on the full list carry over to the letter list.
                    if (indexedList.isSelected(i1)) {
                        letterContacts.setSelectedIndex(appended, true);
                    }
                }
            }
            letterContacts.setCommandListener(this);
            letterContacts.addCommand(cancelCommand);
            letterContacts.addCommand(doneCommand);
            display.setCurrent(letterContacts);
        }
    }

    // Returns to the screen that belongs to the alert that was dismissed
    private void handleAlertCommand(Command command) {
        switch (alertId) {
            case -127:
            case -112:
            case -105:
            case -104:
            case 117:
            case 119:
            case 122:
                {
                    // These alerts appear over a page. pageHistory must not be empty here, since
                    // lastElement throws on an empty Vector.
                    FormSection page = (FormSection) pageHistory.lastElement();
                    display.setCurrent(page.screen);
                    return;
                }
            case -114:
            case -88:
                display.setCurrent(contactsScreen);
                return;
            case -113:
            case -111:
                display.setCurrent(alertReturnScreen);
                return;
            case -106:
            case -99:
                showMessageForm();
                return;
            case -101:
                display.setCurrent(mainMenu);
                return;
            case -92:
                display.setCurrent(messageForm);
                return;
            case -91:
                display.setCurrent(alertReturnScreen);
                return;
            case -90:
                {
                    FormSection page = (FormSection) pageHistory.lastElement();
                    display.setCurrent(page.screen);
                    return;
                }
            case -89:
                // While a contact is being picked, no contacts leads to the new-contact form, and
                // otherwise the contacts are opened again.
                if (pickingContact) {
                    if (contacts.size() == 0) {
                        commandAction(newContactCommand, contactsScreen);
                        return;
                    }
                    commandAction(openCommand, mainMenu);
                    return;
                }
                refreshContactsList();
                display.setCurrent(contactsScreen);
                return;
            case -87:
                display.setCurrent(callForm);
                return;
            case -84:
                display.setCurrent(alertReturnScreen);
                return;
            case -83:
                display.setCurrent(groupMembersList);
                return;
            case -82:
                display.setCurrent(groupList);
                return;
            case -81:
                display.setCurrent(groupMembersList);
                return;
            case -79:
                display.setCurrent(previousScreen);
                return;
            case -78:
                if (isMenuSelected(feedsIndex)) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(feedsList);
                return;
            case -77:
                display.setCurrent(headlinesList);
                return;
            case -76:
                if (command == backCommand) {
                    Displayable screen = null;
                    // Back from this alert goes to the settings form for entry 0, the account list
                    // for entries 1 to 3, and the main menu otherwise.
                    switch (settingsMenu.getSelectedIndex()) {
                        case 0:
                            screen = settingsForm;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            screen = accountList;
                            break;
                        default:
                            break;
                    }
                    if (screen == null) {
                        screen = mainMenu;
                    }
                    display.setCurrent(screen);
                    return;
                }
                if (command == retryCommand) {
                    commandAction(openCommand, feedsList);
                    return;
                }
                // Any other command on this alert leaves the display as it is.
                break;
            case -75:
                if (isMenuSelected(searchIndex)) {
                    display.setCurrent(searchResultsList);
                    return;
                }
                display.setCurrent(mainMenu);
                return;
            case -74:
                {
                    int selectedIndex;
                    if ((selectedIndex = settingsMenu.getSelectedIndex()) != 1 && selectedIndex != 2 && selectedIndex != 3) {
                        display.setCurrent(mainMenu);
                        return;
                    }
                    display.setCurrent(accountList);
                    return;
                }
            case -73:
                switch (settingsMenu.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(settingsForm);
                        return;
                    case 1:
                    case 2:
                    case 3:
                        display.setCurrent(accountList);
                        break;
                    // An entry outside 0 to 3 leaves the display as it is.
                    default:
                        break;
                }
                return;
            case -72:
                display.setCurrent(accountForm);
                return;
            case -71:
                display.setCurrent(settingsForm);
                return;
            case -70:
                display.setCurrent(accountForm);
                return;
            default:
                display.setCurrent(alertReturnScreen);
                break;
        }
    }

    private static void loadContacts(RecordComparator comparator, Vector vector) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // The store is opened without creating it. A missing store ends the load with the
            // vector unchanged. Records come in the order the comparator gives.
            enumeration = (store = RecordStore.openRecordStore("PicoRSSc", false))
                    .enumerateRecords(null, comparator, false);
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(nextRecordId);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                Contact contact = new Contact();
                contact.recordId = nextRecordId;
                contact.name = stream.readUTF();
                contact.phone = stream.readUTF();
                // Older records may end before these fields
                try {
                    contact.email = stream.readUTF();
                    contact.type = stream.readInt();
                    contact.lastUsed = stream.readLong();
                } catch (Exception e1) {}
                // If a record ends partway through the optional fields, the fields read so far
                // keep their values and the rest stay unset.
                vector.addElement(contact);
            }
        } catch (Exception e1) {
            return;
        } finally {
            closeRecords(enumeration, store);
        }
    }

    private static void saveContact(Contact contact) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        boolean written = true;
        try {
            // The field order here, name, phone, email, type, lastUsed, must match the order
            // loadContacts reads.
            if (contact.name == null) {
                // A null field is stored as an empty string, so it loads back as "" rather than
                // null.
                output.writeUTF("");
            } else {
                output.writeUTF(contact.name);
            }
            if (contact.phone == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(contact.phone);
            }
            if (contact.email == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(contact.email);
            }
            output.writeInt(contact.type);
            output.writeLong(contact.lastUsed);
        } catch (IOException e1) {
            written = false;
        }
        if (written) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("PicoRSSc", true);
                byte[] bytes = stream.toByteArray();
                // A recordId of -1 marks a contact that was never stored. addRecord gives it an
                // id, so later saves overwrite the same record.
                if (contact.recordId != -1) {
                    store.setRecord(contact.recordId, bytes, 0, bytes.length);
                } else {
                    contact.recordId = store.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception e1) {
                return;
            } finally {
                closeRecords(null, store);
            }
            return;
        }
    }

    private void handleContactFormCommand(Command command) {
        if (command == cancelCommand) {
            // With no return screen, Cancel goes to the contacts screen, or to the main menu when
            // that screen is empty.
            if (contactReturnScreen == null) {
                if (contactsScreen.size() == 0) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(contactsScreen);
                return;
            }
            display.setCurrent(contactReturnScreen);
            return;
        }
        if (command == saveCommand) {
            Contact contact;
            if (contactAction == newContactCommand) {
                contact = new Contact();
            } else {
                contact = (Contact) editedItem;
            }
            // The form fields are read by position: name at 0, email at 1, phone at 2.
            contact.name = ((TextField) contactForm.get(0)).getString();
            contact.email = ((TextField) contactForm.get(1)).getString();
            contact.phone = ((TextField) contactForm.get(2)).getString();
            // A contact needs an email address or a phone number.
            if ((contact.email == null || contact.email.length() == 0) && (contact.phone == null || contact.phone.length() == 0)) {
                showAlert((byte) -91, (byte) 3, "You must specify at least an email address or phone number for each contact");
                return;
            }
            saveContact(contact);
            // Only a new contact is added to the contacts vector. An edited one was changed in
            // place.
            if (contactAction == newContactCommand) {
                contacts.addElement(contact);
            }
            refreshContactsList();
            if (contactTargetScreen == null) {
                display.setCurrent(contactsScreen);
                return;
            }
            String label = contact.toDisplayString();
            int index = -1;
            // When a target screen is set, the new label is appended to the recipients list. If
            // that list is the target, the entry is also selected and the recipients are updated.
            if (contactsList != null) {
                index = contactsList.append(label, null);
            }
            if (contactTargetScreen == contactsList) {
                contactsList.setSelectedIndex(index, true);
                updateRecipients();
            }
        }
    }

    private void showTwitterForm(Displayable returnScreen, Displayable nextScreen, boolean z) {
        this.twitterReturnScreen = returnScreen;
        this.twitterNextScreen = nextScreen;
        twitterForm = createForm("Twitter");
        // The flag decides whether the form offers Done or Save.
        if (z) {
            twitterForm.addCommand(doneCommand);
        } else {
            twitterForm.addCommand(saveCommand);
        }
        twitterForm.addCommand(cancelCommand);
        twitterForm.append(createTextField("Twitter username or email: ", settings.twitterUser, 64, 0));
        twitterForm.setCommandListener(this);
        display.setCurrent(twitterForm);
    }

    private void callNumber(String number) {
        try {
            // The number is passed as a tel: request to the platform. A failure shows alert -113,
            // which returns to alertReturnScreen.
            platformRequest(new StringBuffer().append("tel:").append(number).toString());
            return;
        } catch (Exception e1) {
            showAlert((byte) -113, (byte) 3, "Unable to place this phone call");
            return;
        }
    }

    // Moves the selected entries to the top of the list, one at a time
    private void moveSelectedToTop(List list) {
        int size;
        if (list != null && (size = list.size()) > 0) {
            boolean[] flags = new boolean[size];
            int selected = -1;
            try {
                selected = list.getSelectedFlags(flags);
            } catch (Exception e1) {}
            // If getSelectedFlags throws, selected stays -1 and the list is left unchanged.
            if (selected > 0) {
                int i2;
                // Skip the leading run of entries that are already selected. The first selected
                // entry after that run is moved to index 0, and the method starts over. With
                // a,b,c,d where b and d are selected, the list becomes b,a,c,d and then d,b,a,c.
                // The selected entries end up in reverse of their earlier order.
                for (i2 = 0; i2 < size && flags[i2]; i2++) {}
                for (; i2 < size; i2++) {
                    if (flags[i2]) {
                        String string = list.getString(i2);
                        list.delete(i2);
                        // The inserted entry is not carried over as selected, so its selection is
                        // set again at index 0. Each pass moves one entry, so the recursion is at
                        // most as deep as the number of selected entries.
                        list.insert(0, string, null);
                        list.setSelectedIndex(0, true);
                        moveSelectedToTop(list);
                        return;
                    }
                }
            }
        }
    }
}
