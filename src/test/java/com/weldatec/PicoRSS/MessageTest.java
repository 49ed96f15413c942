/*
 * Tests Tell A Friend and the message form by running the app and reading what it writes to the
 * outbox. Each sent message is a folder there, holding message.properties and part-N.bin files.
 * start() gives every test a fresh outbox and phonebook. go(), compose(), pick() and send() chain
 * the screens, and addContact() seeds contacts with set use counts and times through the app's
 * private method. sent() and partTypes() parse the outbox. The sent-message counters on PicoRSS
 * are static, so tests read them first and assert the increase.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Tell A Friend and the message form: SMS and MMS, and the snapshot. */
public class MessageTest {

    /**
     * The exact alert text that send() requires after each Send.
     */
    private static final String SENT = "PicoRSS has successfully sent this message";

    private Phone phone;
    private File outbox;

    @Before
    public void start() throws Exception {
        File dir = Files.createTempDirectory("message").toFile();
        outbox = new File(dir, "outbox");
        System.setProperty("picorss.outbox", outbox.getPath());
        System.setProperty("picorss.phonebook", new File(dir, "phonebook.txt").getPath());
        // When the property is unset, a card is built under fs with a root c/ holding note.txt,
        // and fsroot is set to fs, the parent of c.
        if (System.getProperty("picorss.fsroot") == null) { // the file system is registered once a JVM
            File c = new File(dir, "fs/c");
            c.mkdirs();
            Files.writeString(new File(c, "note.txt").toPath(), "hello");
            System.setProperty("picorss.fsroot", c.getParent());
        }
        phone = Phone.start("PicoRSS-Server-URL: http://127.0.0.1:9/Pico/");
        phone.waitForTitle("PicoRSS 3.0");
    }

    @Test
    public void tellAFriendToTwoContactsSendsOneSmsEachAndStatisticsCountsThem() throws Exception {
        // The counters are static and outlive earlier tests, so they are read now and must rise by
        // exactly 2.
        long total = PicoRSS.smsSentTotal, month = PicoRSS.smsSentCount;
        for (String[] c : new String[][] {{"Ann", "5550001"}, {"Bob", "5550002"}}) {
            phone.select("Contacts");
            Displayable d = phone.waitFor("contacts", s -> !"PicoRSS 3.0".equals(s.getTitle()));
            // Contacts may ask first, and No skips the import; either way the next screen must be
            // New Contact.
            go("Confirm Action".equals(d.getTitle()) ? "No" : "New Contact", "New Contact"); // No: no import
            phone.type(0, c[0]);
            phone.type(2, c[1]);
            go("Save", "Contacts");
            go("Back", "PicoRSS 3.0");
        }
        compose("(Ann)5550001", "(Bob)5550002");
        send();
        go("OK", "PicoRSS 3.0");

        java.util.List<Properties> sent = sent();
        assertEquals(2, sent.size());
        // One SMS per recipient, in the order picked; sent() orders the messages by folder name.
        assertEquals(Arrays.asList("sms://5550001", "sms://5550002"),
                Arrays.asList(sent.get(0).getProperty("address"), sent.get(1).getProperty("address")));
        assertTrue(sent.get(1).getProperty("text").startsWith("Read breaking stories from PicoRSS"));

        phone.select("Help");
        phone.waitForTitle("Help");
        phone.select("Statistics");
        phone.waitForTitle("Statistics");
        // Statistics shows the total inside ", N SMS, " and the month's count on its own line;
        // both must include the two just sent.
        assertTrue(phone.text(), phone.text().contains(", " + (total + 2) + " SMS, "));
        assertTrue(phone.text(), phone.text().contains("SMS this month: " + (month + 2)));
    }

    @Test
    public void aSnapshotLandsAtIndexOneAndGoesOutInOneMmsBeforeTheAttachment() throws Exception {
        long total = PicoRSS.mmsSentTotal, month = PicoRSS.mmsSentCount;
        addContact("Ann", "", "5550001", 0, 0);
        compose("(Ann)5550001");
        phone.press("Snap photo");
        phone.waitFor("the viewfinder", d -> d instanceof MediaPlayerForm);
        // Snap photo in the viewfinder returns to the message form with the photo as the item at
        // index 1.
        Form form = (Form) go("Snap photo", "SMS/MMS Message");
        assertTrue(form.get(1) instanceof ImageItem);
        // Kept so that the MMS's second part can be compared with the exact photo bytes.
        byte[] photo = PicoRSS.photoData;

        go("Attach file", "Root Directories");
        phone.select("c/");
        pick((List) phone.waitForTitle("c/"), "note.txt");
        go("Attach", "SMS/MMS Message");
        assertTrue(phone.text().contains("Attachments: c/note.txt"));
        send();

        Properties mms = sent().get(0);
        assertEquals(1, sent().size());
        assertEquals("mms://5550001", mms.getProperty("to"));
        // One MMS carries text, then the photo as image/jpg, then the attached text file, then a
        // text/wml part, so the photo comes before the attachment.
        assertEquals(Arrays.asList("text/plain", "image/jpg", "text/plain", "text/wml"), partTypes(mms));
        assertArrayEquals(photo, Files.readAllBytes(new File(outbox.listFiles()[0], "part-2.bin").toPath()));
        assertEquals("c/note.txt", mms.getProperty("part.3.contentLocation"));
        assertEquals(Arrays.asList(total + 1, month + 1), Arrays.asList(PicoRSS.mmsSentTotal, PicoRSS.mmsSentCount));
    }

    /**
     * Plain text goes as one MMS to all when a recipient is an e-mail address or an option is set,
     * encoded in the SMS encoding that labels it.
     */
    @Test
    public void anEmailRecipientOrADeliveryOptionMakesOneMms() throws Exception {
        addContact("Ann", "", "5550001", 0, 0);
        addContact("Bob", "bob@example.com", "", 0, 0);
        compose("(Ann)5550001", "(Bob)bob@example.com");
        // In ISO-8859-1 the é of "Café" is the single byte 0xe9, giving 4 bytes; the setting is
        // static, so it is restored right after the send.
        PicoRSS.settings.smsEncoding = "ISO-8859-1"; // the SMS encoding, other than this JVM's default
        ((TextBox) phone.screen()).setString("Caf\u00e9");
        send();
        go("OK", "PicoRSS 3.0");
        PicoRSS.settings.smsEncoding = "";
        assertArrayEquals(new byte[] {'C', 'a', 'f', (byte) 0xe9},
                Files.readAllBytes(new File(outbox.listFiles()[0], "part-1.bin").toPath()));

        compose("(Ann)5550001");
        go("Options", "Delivery Options");
        // choose takes a choice group, an index in it and the new state.
        phone.choose(0, 1, true); // Send anonymously
        phone.choose(1, 0, true); // High
        go("Ok", "SMS Message");
        send();

        java.util.List<Properties> sent = sent();
        assertEquals(2, sent.size());
        assertEquals(Arrays.asList("mms", "mms"), Arrays.asList(sent.get(0).get("protocol"), sent.get(1).get("protocol")));
        // The To property lists the recipients comma-separated; they are compared as a set because
        // their order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("mms://5550001", "mms://bob@example.com")),
                new HashSet<>(Arrays.asList(sent.get(0).getProperty("to").split(","))));
        assertEquals(Arrays.asList("text/plain", "text/wml"), partTypes(sent.get(0)));
        // The plain MMS has no headers, while the second one carries the anonymous and
        // high-priority options and no read reply.
        assertEquals("", sent.get(0).getProperty("headers"));
        assertEquals("mms://5550001", sent.get(1).getProperty("to"));
        assertEquals("No", sent.get(1).getProperty("header.X-Mms-Sender-Visibility"));
        assertEquals("high", sent.get(1).getProperty("header.X-Mms-Priority"));
        assertEquals(null, sent.get(1).getProperty("header.X-Mms-Read-Reply"));
    }

    /** Most popular and Most recent order by use count and last use; picks from every list add up. */
    @Test
    public void theToListPicksByUseByLetterAndByNewContact() throws Exception {
        // The seeds fix the orders below: by uses, Bob 5, Carl 3, Ann 1; by last use, Ann 3000,
        // Carl 2000, Bob 1000.
        addContact("Ann", "", "5550001", 1, 3000);
        addContact("Bob", "bob@example.com", "", 5, 1000);
        addContact("Carl", "", "5550003", 3, 2000);
        toList();
        go("Most popular", "Most Popular");
        assertEquals(Arrays.asList("(Bob)bob@example.com", "(Carl)5550003", "(Ann)5550001"), phone.entries());
        go("Cancel", "To");
        go("Most recent", "Most Recent");
        assertEquals(Arrays.asList("(Ann)5550001", "(Carl)5550003", "(Bob)bob@example.com"), phone.entries());
        pick((List) phone.screen(), "(Carl)5550003");
        go("Ok", "To");

        go("A-Z", "A-Z");
        // A-Z groups contacts under the first letters of their names.
        assertEquals(Arrays.asList("A", "B", "C"), phone.entries());
        phone.select("B");
        pick((List) phone.waitForTitle("B"), "(Bob)bob@example.com");
        go("Done", "To");

        go("New Contact", "New Contact");
        phone.type(0, "Dora");
        phone.type(2, "5550004");
        go("Save", "To");
        // The new contact comes first and already picked, and the picks made in Most Recent and
        // A-Z are kept alongside it.
        assertEquals(Arrays.asList("(Dora)5550004", "(Bob)bob@example.com", "(Carl)5550003"), picked());

        // Sending records the use: the three now come before Ann as the most recent.
        go("Done", "SMS Message");
        send();
        go("OK", "PicoRSS 3.0");
        toList();
        go("Most recent", "Most Recent");
        // Sending gives the three recipients newer use times, so Ann, untouched, drops to the
        // fourth place.
        assertEquals("(Ann)5550001", phone.entries().get(3));
    }

    @Test
    public void noRecipientOrNoTextIsRefusedAndCancelAsksFirst() throws Exception {
        addContact("Ann", "", "5550001", 0, 0);
        toList();
        // Cancel on the contact form opens the message form with no recipient, so Send is refused.
        go("New Contact", "New Contact"); // Cancel on the contact form leads to the message form
        go("Cancel", "SMS/MMS Message");
        phone.press("Send");
        assertTrue(phone.waitForAlert().startsWith("Missing recipient(s)"));
        go("Ok", "SMS/MMS Message");

        pick((List) go("Back", "To"), "(Ann)5550001");
        ((TextBox) go("Done", "SMS Message")).setString("");
        phone.press("Send");
        assertEquals("This text message is empty", phone.waitForAlert().trim());
        go("Ok", "SMS Message");
        assertEquals(0, sent().size());

        go("Back", "To");
        // Cancel asks first: No stays on the To list, and Yes leaves to the main menu.
        go("Cancel", "Confirm Action");
        go("No", "To");
        go("Cancel", "Confirm Action");
        go("Yes", "PicoRSS 3.0");
    }

    /** Stores a contact through the app's own path (addContact, then saveContact). */
    private void addContact(String name, String email, String number, int uses, long lastUse) throws Exception {
        FeedEntry contact = new FeedEntry(-1, name, email, number);
        contact.useCount = uses;
        contact.timestamp = lastUse;
        // addContact is private, so it is called by reflection on the running app.
        Method add = PicoRSS.class.getDeclaredMethod("addContact", FeedEntry.class);
        add.setAccessible(true);
        add.invoke(phone.app, contact);
    }

    private Displayable go(String command, String title) throws Exception {
        phone.press(command);
        return phone.waitForTitle(title);
    }

    private List toList() throws Exception {
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("Tell A Friend");
        return (List) phone.waitForTitle("To");
    }

    /** Tell A Friend to these entries of the To list, up to the message box. */
    private void compose(String... to) throws Exception {
        pick(toList(), to);
        go("Done", "SMS Message");
    }

    private void send() throws Exception {
        phone.press("Send");
        assertEquals(SENT, phone.waitForAlert());
    }

    /**
     * Selects every entry whose text is listed and never clears other selections, so repeated
     * picks add up on a multiple-choice list.
     */
    private static void pick(List list, String... entries) {
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.asList(entries).contains(list.getString(i))) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    private java.util.List<String> picked() {
        List list = (List) phone.screen();
        // The selected entries, in list order.
        return IntStream.range(0, list.size()).filter(list::isSelected).mapToObj(list::getString).toList();
    }

    /** The messages in the outbox, in the order sent. */
    private java.util.List<Properties> sent() throws Exception {
        java.util.List<Properties> result = new ArrayList<>();
        // Hidden dot entries are skipped. With no outbox folder yet, listFiles gives null, which
        // becomes an empty list, as in the test where nothing is sent.
        File[] dirs = outbox.listFiles(f -> !f.getName().startsWith("."));
        Arrays.sort(dirs == null ? dirs = new File[0] : dirs);
        for (File d : dirs) {
            Properties p = new Properties();
            try (FileReader r = new FileReader(new File(d, "message.properties"))) {
                p.load(r);
            }
            result.add(p);
        }
        return result;
    }

    private static java.util.List<String> partTypes(Properties mms) {
        // Parts are numbered from 1 up to part.count, giving each part's content type in order.
        return IntStream.rangeClosed(1, Integer.parseInt(mms.getProperty("part.count")))
                .mapToObj(i -> mms.getProperty("part." + i + ".contentType")).toList();
    }
}
