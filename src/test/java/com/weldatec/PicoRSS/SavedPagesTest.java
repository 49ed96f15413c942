/*
 * Checks Saved Pages: saving an article, opening it again with the server stopped, and deleting
 * with and without a confirmation screen. Pages are saved from ImageTest.article, and the list is
 * reached from the main menu. cleanUp stops the proxy and deletes every record store after each
 * test, because stores outlive a test within one JVM.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved Pages: save the current page, list, open offline, delete, delete all. */
public class SavedPagesTest {

    @After
    public void cleanUp() throws Exception {
        Phone.server.stop();
        // Deleting every store also removes the saved pages and settings, so the next test starts
        // empty.
        for (String store : RecordStore.listRecordStores()) { // the stores outlive a test in this JVM
            RecordStore.deleteRecordStore(store);
        }
    }

    static void savePage(Phone phone) throws Exception {
        phone.press("Save page");
        assertTrue(phone.waitForAlert().startsWith("Web page has been successfully saved"));
        phone.press("Ok");
        // Any screen other than the alert form counts as back on the page.
        phone.waitFor("the page", d -> d != phone.field("alertForm"));
    }

    /** The Saved Pages list from the main menu, its rows without the padding of the record's title field. */
    static List<String> savedPages(Phone phone) throws Exception {
        // "PicoRSS 3.0" is the main menu's title.
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("Saved Pages");
        phone.waitForTitle("Saved Pages");
        List<String> rows = new ArrayList<>();
        for (String row : phone.entries()) {
            // trim strips the padding that rows carry from the record's title field.
            rows.add(row.trim());
        }
        return rows;
    }

    @Test
    public void aSavedPageOpensWithNoServerAndGoesAfterConfirmation() throws Exception {
        Phone phone = ImageTest.article();
        String text = phone.text();
        savePage(phone);
        // Once saved, the page no longer offers Save page.
        assertFalse(Phone.describe(phone.screen()), Phone.describe(phone.screen()).contains("Save page"));
        phone.press("Back");
        // With the server stopped, the saved page can only come from the store.
        Phone.server.stop();

        assertEquals(Arrays.asList("New ferry for the harbour"), savedPages(phone));
        phone.select(phone.entries().get(0));
        phone.waitFor("the saved page", d -> {
            java.util.Vector<?> history = (java.util.Vector<?>) phone.field("pageHistory"); // a new one on opening
            return d.getTicker() == null && history.size() == 1 && d == ((FormSection) history.lastElement()).form;
        });
        // The offline page must show exactly the text of the page first read online.
        assertEquals(text, phone.text());
        phone.press("Back");
        phone.waitForTitle("Saved Pages");

        phone.press("Delete all");
        phone.waitForTitle("Confirm Action");
        assertEquals("Are you sure you want to delete all saved web pages?\n", phone.text());
        // No on either confirmation returns to the list, and the count of one shows nothing was
        // deleted.
        phone.press("No");
        phone.waitForTitle("Saved Pages");
        phone.press("Delete");
        phone.waitForTitle("Confirm Action");
        assertEquals("Are you sure you want to delete this saved web page?\n", phone.text());
        phone.press("No");
        phone.waitForTitle("Saved Pages");
        assertEquals(1, phone.entries().size());
        phone.press("Delete");
        phone.waitForTitle("Confirm Action");
        // Yes deletes the last page and returns to the main menu, so opening Saved Pages again
        // gives the empty-list alert.
        phone.press("Yes");
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("Saved Pages");
        assertEquals("You have no saved web pages\n", phone.waitForAlert());
    }

    /** Without confirmation: Delete removes the chosen page's record, not the one at its row, and Delete all the store. */
    @Test
    public void withoutConfirmationDeleteAndDeleteAllActAtOnceOnTheStore() throws Exception {
        Phone phone = ImageTest.article();
        PicoRSS.settings.confirmDelete = false; // no screen sets it: it is a field of the settings record
        PicoRSS.saveSettings();
        savePage(phone);
        phone.press("Back");
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("My Feeds");
        phone.waitForTitle("My Feeds");
        phone.select("Harbour Town News");
        phone.waitForTitle("Harbour Town News");
        ImageTest.open(phone, "Library opens on Sundays");
        savePage(phone);
        phone.press("Back");
        phone.waitForTitle("Harbour Town News");
        phone.press("Back");

        // The list row order is not fixed, so the rows are compared after sorting.
        Phone again = Phone.restart(); // the list is read back from the store
        List<String> rows = savedPages(again);
        List<String> sorted = new ArrayList<>(rows);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("Library opens on Sundays", "New ferry for the harbour"), sorted);
        ((javax.microedition.lcdui.List) again.screen()).setSelectedIndex(rows.indexOf("New ferry for the harbour"), true);
        again.press("Delete");
        again.waitFor("the shorter list", d -> again.entries().size() == 1);
        again.press("Back");

        Phone third = Phone.restart();
        assertEquals(Arrays.asList("Library opens on Sundays"), savedPages(third));
        third.press("Delete all");
        third.waitForTitle("PicoRSS 3.0");
        // Delete all removes the "PicoRSSp" store itself, not only its records.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("PicoRSSp"));
        third.select("Saved Pages");
        assertEquals("You have no saved web pages\n", third.waitForAlert());
    }
}
