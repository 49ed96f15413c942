/*
 * Drives the app's file browser end to end on a simulated phone, checking the results on disk.
 * Each test first calls start(), which builds a fresh temporary memory card and points the app at
 * it through system properties. The browser is reached two ways: from the message form's Attach
 * file command, or through save(), which calls saveContent directly. open() then descends folders
 * by building up the expected title path. Saves are checked against files on the card, and a sent
 * MMS against the files the app writes into the outbox folder.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The file browser (the PlatformBridge module), from the message form and from Save. */
public class FileBrowserTest {

    /**
     * The temporary card directory set by start(); tests read files under it after the app has
     * acted, so start() must run before any use.
     */
    private File root;

    /** A memory card with c/docs/note.txt and c/pictures/red.png, then the app at its main menu. */
    private Phone start() throws Exception {
        // A new directory for each test, so files saved in one test never show up in another
        // test's listings or outbox.
        root = Files.createTempDirectory("files").toFile();
        new File(root, "c/docs").mkdirs();
        new File(root, "c/pictures").mkdirs();
        Files.writeString(new File(root, "c/docs/note.txt").toPath(), "hello note");
        // red.png is read from stubs/files relative to the working directory, so these tests must
        // run from the project root.
        Files.copy(new File("stubs/files/c/pictures/red.png").toPath(), new File(root, "c/pictures/red.png").toPath());
        // All three properties are set before Phone.start, so they are already in place when the
        // app starts.
        System.setProperty("picorss.fsroot", root.getPath());
        System.setProperty("picorss.outbox", new File(root, "outbox").getPath());
        System.setProperty("picorss.phonebook", new File(root, "phonebook.txt").getPath());
        Phone phone = Phone.start("PicoRSS-Server-URL: http://127.0.0.1:9/Pico/");
        phone.waitForTitle("PicoRSS 3.0");
        return phone;
    }

    /** Save, the way a page image's Save calls the bridge: the browser opens at the roots. */
    private void save(Phone phone, byte[] data) throws Exception {
        // The bytes passed here are what a later Save as writes to the card; the URL-and-size
        // string is only the label of the content.
        PicoRSS.platformBridge.saveContent(phone.app, data, "http://127.0.0.1/www/img/photo.png (2 KB)",
                Display.getDisplay(phone.app), null, PicoRSS.settings.touchscreen, PicoRSS.settings.confirmDelete);
        phone.waitForTitle("Root Directories");
    }

    /** Opens these folders one in another, from the list on screen. */
    private void open(Phone phone, String... folders) throws Exception {
        // At the roots the title carries no path, so the prefix starts empty; inside a folder the
        // title (for example "c/") is the path so far.
        String path = phone.screen().getTitle().equals("Root Directories") ? "" : phone.screen().getTitle();
        for (String f : folders) {
            phone.select(f);
            // path += f updates the prefix and passes the result: open(phone, "c/", "docs/") from
            // the roots waits for "c/" and then for "c/docs/".
            phone.waitForTitle(path += f);
        }
    }

    @Test
    public void attachingAFileFromAFolderListsItUnderAttachmentsAndSendsIt() throws Exception {
        Phone phone = start();
        phone.select("Contacts");
        // Contacts may first show a confirmation; the wait accepts any screen that is no longer
        // the main menu, and No leads on to New Contact.
        if ("Confirm Action".equals(phone.waitFor("contacts", d -> !"PicoRSS 3.0".equals(d.getTitle())).getTitle())) {
            phone.press("No");
        }
        phone.waitForTitle("New Contact");
        phone.type(0, "Ann");
        // Field 0 takes the name and field 2 the number, leaving the field between them empty.
        phone.type(2, "5550001");
        phone.press("Save");
        phone.waitForTitle("Contacts");
        phone.press("Back");
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("Tell A Friend");
        phone.waitForTitle("To");
        phone.select("(Ann)5550001");
        phone.press("Done");
        // The message form is accepted under either title.
        phone.waitFor("the message", d -> Arrays.asList("SMS Message", "SMS/MMS Message").contains(d.getTitle()));

        phone.press("Attach file");
        phone.waitForTitle("Root Directories");
        assertEquals(Arrays.asList("c/"), phone.entries());
        open(phone, "c/", "docs/");
        assertEquals(Arrays.asList("note.txt"), phone.entries());
        phone.press("Attach");
        phone.waitForTitle("SMS/MMS Message");
        // Attaching returns to the form under the SMS/MMS title, and the attachment is listed by
        // its path relative to the card root.
        assertTrue(phone.text(), phone.text().contains("Attachments: c/docs/note.txt\n"));

        // The MMS carries the file's content, read back through the bridge.
        phone.press("Send");
        phone.waitForAlert();
        // The outbox holds only this message because start() made a fresh root, so the first entry
        // is the one just sent.
        File sent = new File(root, "outbox").listFiles()[0];
        assertTrue(sent.getName().endsWith("mms"));
        String message = Files.readString(new File(sent, "message.properties").toPath());
        // Part 2 names the attached file and carries its bytes, so the content was read back from
        // the card rather than from the form.
        assertTrue(message, message.contains("part.2.contentLocation=c/docs/note.txt"));
        assertEquals("hello note", Files.readString(new File(sent, "part-2.bin").toPath()));
    }

    @Test
    public void browsingListsFoldersAndPreviewsAnImageAndATextFileAndShowsDetails() throws Exception {
        Phone phone = start();
        // One byte is enough here, since this test only browses and never saves.
        save(phone, new byte[] {1});
        open(phone, "c/");
        // Sorted because the listing order is not asserted.
        assertEquals(Arrays.asList("docs/", "pictures/"), phone.entries().stream().sorted().toList());
        open(phone, "pictures/");
        phone.select("red.png");
        // An image opens in an ImageCanvas, while a text file opens below on a screen titled with
        // its full path that shows its content as text.
        phone.waitFor("the image", d -> d instanceof ImageCanvas);
        phone.press("Back");
        phone.waitForTitle("c/pictures/");
        phone.press("Back");
        phone.waitForTitle("c/");
        open(phone, "docs/");
        phone.select("note.txt");
        phone.waitForTitle("c/docs/note.txt");
        assertEquals("hello note", phone.text());
        phone.press("Back");
        phone.waitForTitle("c/docs/");
        phone.press("Details");
        phone.waitForTitle("Details");
        // The size comes from the file on disk: "hello note" is 10 characters, written as 10
        // bytes.
        assertTrue(phone.text(), phone.text().contains("Size: 10 bytes"));
    }

    @Test
    public void saveWritesUnderTheTypedNameReplacingAnExistingFile() throws Exception {
        Phone phone = start();
        File note = new File(root, "c/docs/note.txt");
        byte[] data = {'P', 'N', 'G'};
        save(phone, data);
        open(phone, "c/", "docs/");
        phone.press("Save as");
        phone.waitForTitle("Save As");
        // Typing the name of the existing file replaces its content; the check below expects
        // exactly the three bytes P, N, G.
        phone.type(0, "note.txt");
        phone.press("Ok");
        assertEquals("File saved", phone.waitForAlert());
        assertArrayEquals(data, Files.readAllBytes(note.toPath()));

        // A second Save starts from the roots again, this time under a new name, so the file is
        // created rather than replaced.
        save(phone, data);
        open(phone, "c/", "docs/");
        phone.press("Save as");
        phone.waitForTitle("Save As");
        phone.type(0, "copy.png");
        phone.press("Ok");
        assertEquals("File saved", phone.waitForAlert());
        assertArrayEquals(data, Files.readAllBytes(new File(root, "c/docs/copy.png").toPath()));
    }

    /** A name that is a folder with files in it cannot be replaced: an error, back to the folder. */
    @Test
    public void saveOverAFolderFailsAndReturnsToTheList() throws Exception {
        Phone phone = start();
        save(phone, new byte[] {1});
        open(phone, "c/");
        phone.press("Save as");
        phone.waitForTitle("Save As");
        // "docs" is a folder that still holds note.txt, so the save is refused. After OK the
        // browser is back at c/, and the folder's file is still there.
        phone.type(0, "docs");
        phone.press("Ok");
        assertEquals("PicoRSS cannot save this file", phone.waitForAlert());
        phone.press("OK");
        phone.waitForTitle("c/");
        assertTrue(new File(root, "c/docs/note.txt").exists());
    }
}
