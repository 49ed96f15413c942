/*
 * Drives the app through its contact screens with JUnit and checks lists, alerts and stored data.
 * start writes a phone book file into a fresh temporary folder and names it and an outbox
 * directory in system properties. It then boots the app and stores any given contacts through
 * addContact by reflection. sent() reads the outbox and needs exactly one message there. Entries
 * are asserted in the serial form "(label)address,extra", whose parsing serialFormRoundTrips
 * checks directly.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Contacts, and the import from the phone book. */
public class ContactsTest {

    /**
     * This is the temporary folder of the current test; sent() reads its outbox, so start must run
     * first.
     */
    private File dir;
    /**
     * This is the server address the app is started with; shareAContactBySms replaces it with a
     * running server's URL before it calls start.
     */
    private String serverUrl = "http://127.0.0.1:9/Pico/";

    /** Starts the app with this phone book (name|email|phone lines) and these contacts stored. */
    private Phone start(String phoneBook, String... stored) throws Exception {
        dir = Files.createTempDirectory("contacts").toFile();
        File book = new File(dir, "phonebook.txt");
        Files.writeString(book.toPath(), phoneBook);
        // The phone book holds one contact per line as name|email|phone, and its path reaches the
        // app only through this property, so it must be set before Phone.start.
        System.setProperty("picorss.phonebook", book.getPath());
        System.setProperty("picorss.outbox", new File(dir, "outbox").getPath());
        Phone phone = Phone.start("PicoRSS-Server-URL: " + serverUrl);
        phone.waitForTitle("PicoRSS 3.0");
        // stored the way the import stores a contact (addContact, as ContactImportTask calls it)
        java.lang.reflect.Method add = PicoRSS.class.getDeclaredMethod("addContact", FeedEntry.class);
        // setAccessible lets the call through whatever access addContact declares.
        add.setAccessible(true);
        for (String line : stored) {
            add.invoke(phone.app, new FeedEntry(line));
        }
        // Contacts shows the list only when contacts exist; with none it asks about importing, so
        // start then stays on the main menu.
        if (stored.length > 0) {
            openContacts(phone);
        }
        return phone;
    }

    private static void openContacts(Phone phone) throws Exception {
        phone.select("Contacts");
        phone.waitForTitle("Contacts");
    }

    /** Highlights an entry of the current list without selecting it. */
    private static void highlight(Phone phone, String entry) {
        ((List) phone.screen()).setSelectedIndex(phone.entries().indexOf(entry), true);
    }

    /**
     * Returns the alert text trimmed, after pressing Ok, so the caller can go on to wait for the
     * screen that follows.
     */
    private static String alertAndOk(Phone phone) throws Exception {
        String text = phone.waitForAlert();
        phone.press("Ok");
        return text.trim();
    }

    @Test
    public void newContactNeedsAnEmailOrPhoneAndEditChangesItInPlace() throws Exception {
        Phone phone = start("");
        phone.select("Contacts");
        // With no stored contacts, Contacts first asks about importing; No goes straight to the
        // New Contact form.
        phone.waitForTitle("Confirm Action");
        phone.press("No");
        phone.waitForTitle("New Contact");
        phone.type(0, "Ann Bee");
        phone.press("Save");
        // A name alone is refused and the form stays open. Field 2 is the phone number, following
        // the order name, email, phone that the Edit Contact text lists.
        assertEquals("You must specify at least an email address or phone number for each contact", alertAndOk(phone));
        phone.waitForTitle("New Contact");
        phone.type(2, "5551");
        phone.press("Save");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("(Ann Bee)5551"), phone.entries());

        phone.select("(Ann Bee)5551");
        phone.waitForTitle("Edit Contact");
        assertEquals("Display name: Ann Bee\nEmail address: \nPhone number: 5551\n", phone.text());
        phone.type(1, "ann@example.com");
        phone.press("Save");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("(Ann Bee)ann@example.com,5551"), phone.entries());

        // The restart shows that the edit was stored, not only shown.
        phone = Phone.restart();
        phone.waitForTitle("PicoRSS 3.0");
        openContacts(phone);
        assertEquals(Arrays.asList("(Ann Bee)ann@example.com,5551"), phone.entries());
    }

    @Test
    public void deleteAsksFirstOnlyWithTheConfirmationSetting() throws Exception {
        Phone phone = start("", "(Ann)5551", "(Bob)5552", "(Cy)5553");
        highlight(phone, "(Bob)5552");
        phone.press("Delete");
        phone.waitForTitle("Confirm Action");
        assertEquals("Are you sure you want to delete '(Bob)5552'?\n", phone.text());
        phone.press("No");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("(Ann)5551", "(Bob)5552", "(Cy)5553"), phone.entries());
        phone.press("Delete");
        phone.waitForTitle("Confirm Action");
        phone.press("Yes");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("(Ann)5551", "(Cy)5553"), phone.entries());

        // With confirmDelete off, Delete removes the entry at once, with no Confirm Action screen;
        // deleting the last contact returns to the main menu.
        PicoRSS.settings.confirmDelete = false;
        highlight(phone, "(Cy)5553");
        phone.press("Delete");
        assertEquals(Arrays.asList("(Ann)5551"), phone.entries());
        phone.press("Delete");
        phone.waitForTitle("PicoRSS 3.0");

        phone = Phone.restart();
        phone.waitForTitle("PicoRSS 3.0");
        // Zero entries in the app's contacts field after the restart means the deletions were
        // stored.
        assertEquals(0, ((java.util.Vector<?>) phone.field("contacts")).size());
    }

    /** Three contacts in the phone book, one of them already stored. */
    @Test
    public void importAddsTheNewContactsSorted() throws Exception {
        // The second line is written family;given and is expected back as given then family name.
        // The final list is sorted by display label, and only the two unstored contacts count as
        // added.
        Phone phone = start("Zed Alpha|zed@example.com|\nTollan;Jasper||5550107\nAnn Bee|ann@example.com|5551\n",
                "(Ann Bee)ann@example.com,5551");
        phone.press("Import");
        assertEquals("Added: 2 contacts", alertAndOk(phone));
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("(Ann Bee)ann@example.com,5551", "(Jasper Tollan)5550107",
                "(Zed Alpha)zed@example.com"), phone.entries());
    }

    /** A phone-book contact is already stored when its e-mail and phone, its only one, or its bare name match. */
    @Test
    public void importMatchesStoredContacts() throws Exception {
        // Ann A matches on e-mail and phone. Ann B's only address, 5551, matches. Bob has no
        // address and matches the stored bare name. Bobby's e-mail matches Bob's, but its phone
        // 5552 does not, so Bobby is added, and so is Cy: 2 in all.
        Phone phone = start("Ann A|ann@x.org|5551\nAnn B||5551\nBob||\nBobby|bob@x.org|5552\nCy|cy@x.org|\n",
                "(Ann)ann@x.org,5551", "(Bob)bob@x.org");
        phone.press("Import");
        assertEquals("Added: 2 contacts", alertAndOk(phone));
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("(Ann)ann@x.org,5551", "(Bob)bob@x.org", "(Bobby)bob@x.org,5552", "(Cy)cy@x.org"),
                phone.entries());
    }

    /** With no contacts, opening Contacts asks to import: Yes lists what came in, or opens a new contact if nothing did. */
    @Test
    public void importQuestionOnAnEmptyList() throws Exception {
        // The test runs twice: once with a book of two contacts, and once with only a line
        // starting with #, which is expected to import nothing.
        for (String book : new String[] {"Cy||5553\nBo||5552\n", "# nobody\n"}) {
            Phone phone = start(book);
            phone.select("Contacts");
            phone.waitForTitle("Confirm Action");
            assertEquals("Import contacts from phone contact list into PicoRSS?\n", phone.text());
            phone.press("Yes");
            // When nothing comes in, Yes ends on the New Contact form rather than on an empty
            // list.
            if (book.startsWith("#")) {
                assertEquals("Added: 0 contacts", alertAndOk(phone));
                phone.waitForTitle("New Contact");
            } else {
                assertEquals("Added: 2 contacts", alertAndOk(phone));
                phone.waitForTitle("Contacts");
                assertEquals(Arrays.asList("(Bo)5552", "(Cy)5553"), phone.entries());
            }
        }
    }

    /** The one message in the outbox. */
    private Properties sent() throws Exception {
        // There is one folder per sent message, each holding message.properties; the assert fails
        // the test on zero messages or on several.
        File[] sent = new File(dir, "outbox").listFiles();
        assertEquals(1, sent.length);
        Properties message = new Properties();
        message.load(Files.newBufferedReader(new File(sent[0], "message.properties").toPath()));
        return message;
    }

    @Test
    public void smsToAContactLandsInTheOutbox() throws Exception {
        Phone phone = start("", "(Ann)5551", "(Bob)bob@example.com,5552");
        highlight(phone, "(Bob)bob@example.com,5552");
        phone.press("SMS");
        List to = (List) phone.waitForTitle("To");
        assertEquals("(Bob)bob@example.com,5552", to.getString(0));
        // The contact highlighted before SMS comes preselected in the To list, and it is the only
        // one.
        assertEquals(Arrays.asList(true, false), Arrays.asList(to.isSelected(0), to.isSelected(1)));
        phone.press("Done");
        TextBox box = (TextBox) phone.waitForTitle("SMS Message");
        box.setString("Hello Bob");
        phone.press("Send");
        Alert done = (Alert) phone.waitFor("the send result", d -> d instanceof Alert);
        assertEquals("PicoRSS has successfully sent this message", done.getString());

        Properties message = sent();
        assertEquals(Arrays.asList("sms://5552", "Hello Bob"),
                Arrays.asList(message.getProperty("address"), message.getProperty("text")));
    }

    @Test
    public void callAContactsNumberOrPickAnother() throws Exception {
        java.util.List<String> requests = new ArrayList<>();
        // Collects every text passed to Message listeners; the call shows up as one ending in "
        // tel:5552".
        Message.addListener((level, title, text, t) -> requests.add(text));
        Phone phone = start("", "(Ann)ann@example.com", "(Bob)5552", "(Cy)5553");
        phone.press("Phone");
        // Nothing is highlighted yet, so Phone acts on the first entry, which has only an e-mail
        // and is refused.
        assertEquals("Missing phone number for contact: '(Ann)ann@example.com'", alertAndOk(phone));
        phone.waitForTitle("Contacts");
        highlight(phone, "(Bob)5552");
        phone.press("Phone");
        phone.waitForTitle("Phone");
        assertEquals("Phone #: 5552\n", phone.text());
        phone.press("Phone");
        phone.waitFor("the call", d -> requests.stream().anyMatch(r -> r.endsWith(" tel:5552")));

        // From the Phone screen, Contacts picks another contact through the To list, and its
        // number replaces the one shown.
        phone.press("Contacts");
        phone.waitForTitle("To");
        highlight(phone, "(Cy)5553");
        phone.press("Done");
        phone.waitForTitle("Phone");
        assertEquals("Phone #: 5553\n", phone.text());
    }

    /** A page link shared first (its menu has no image) leaves the contact's own text to send. */
    @Test
    public void shareAContactBySms() throws Exception {
        // The Users Guide page needs a running server, so its URL is taken here before start reads
        // serverUrl.
        Phone.server = proxy.ProxyServer.start(0);
        serverUrl = Phone.server.getServerUrl();
        Phone phone = start("", "(Ann)5551", "(Zed Alpha)zed@example.com");
        phone.press("Back");
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("Help");
        phone.waitForTitle("Help");
        phone.select("Users Guide");
        phone.waitFor("the Users Guide", d -> "Users Guide".equals(d.getTitle()) && d.getTicker() == null);
        // The page link is shared first and then backed out of. The contact share below must still
        // send the contact's own text, not the link.
        phone.pressItem(Phone.text("About"), "Share");
        phone.waitForTitle("Share What");
        phone.select("Current link");
        phone.waitForTitle("Share Using");
        phone.press("Back");
        phone.waitForTitle("Share What");
        phone.press("Back");
        phone.waitForTitle("Users Guide");
        phone.press("Back");
        phone.waitForTitle("Help");
        phone.press("Back");
        phone.waitForTitle("PicoRSS 3.0");
        openContacts(phone);

        highlight(phone, "(Zed Alpha)zed@example.com");
        phone.press("Share");
        phone.waitForTitle("Share Using");
        // A contact can be shared only through SMS or Twitter.
        assertEquals(Arrays.asList("SMS", "Twitter"), phone.entries());
        phone.select("SMS");
        phone.waitForTitle("To");
        highlight(phone, "(Ann)5551");
        phone.press("Done");
        phone.waitForTitle("SMS Message");
        // The message body is the contact's display line: name, then address, joined by a comma
        // and space.
        assertEquals("Zed Alpha, zed@example.com", phone.text());
        phone.press("Send");
        phone.waitFor("the send result", d -> d instanceof Alert);
        assertEquals("Zed Alpha, zed@example.com", sent().getProperty("text"));
        Phone.server.stop();
    }

    /** The serial form "(label)address,extra" that the contact lists show and parse back. */
    @Test
    public void serialFormRoundTrips() {
        // Each form, with or without a label and with one or two addresses, must serialize back
        // unchanged.
        for (String s : new String[] {"(Ann)ann@x.org,555", "(Ann)555", "(Ann)ann@x.org", "ann@x.org,555", "555"}) {
            assertEquals(s, new FeedEntry(s).toSerialString());
        }
        FeedEntry phoneOnly = new FeedEntry("(Ann)555");
        assertEquals(Arrays.asList("Ann", "", "555"), Arrays.asList(phoneOnly.name, phoneOnly.email, phoneOnly.phone));
        FeedEntry email = new FeedEntry("ann@x.org");
        assertEquals(Arrays.asList("", "ann@x.org", ""), Arrays.asList(email.name, email.email, email.phone));
        assertEquals("Ann, ann@x.org, 555", new FeedEntry("(Ann)ann@x.org,555").toDisplayLine());
        // A label with no closing parenthesis serializes to an empty string.
        assertTrue(new FeedEntry("(Ann").toSerialString().isEmpty());
    }
}
