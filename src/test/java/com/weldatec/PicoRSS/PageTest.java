/*
 * Drives PicoRSS through Phone against a local proxy server and checks the reader's pages, the
 * help pages and Tweet. start waits for the main menu. openArticle writes one enabled feed record
 * into the "PicoRSSf" store, restarts so a new app instance reads it, and opens the ARTICLE
 * headline. Each later step waits through page, which counts a page as loaded only when its Form
 * is the top of the app's pageHistory and its ticker is gone. follow, openChoices and find wrap
 * item commands so tests can walk links, forms, Find, Reload and Back.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Reading pages (their links and forms, Find, Reload, Back), the help pages, and Tweet. */
public class PageTest {

    /**
     * The headline openArticle selects; its page carries the same title, and find and the Tweet
     * test wait for that page again after each detour.
     */
    static final String ARTICLE = "New ferry for the harbour";

    /** Starts with the stand-in; returns once this app's main menu shows (after its splash). */
    static Phone start() throws Exception {
        Phone phone = Phone.startWithServer();
        // Comparing with the app's own mainMenu field, not a title, lets any splash screen pass
        // first.
        phone.waitFor("the main menu", d -> d == phone.field("mainMenu"));
        return phone;
    }

    /** Starts with one enabled feed (the stand-in's news.rss) and opens its first headline. */
    static Phone openArticle() throws Exception {
        // The returned Phone is dropped: this call launches the proxy (setting Phone.server, which
        // Phone.www needs) and the emulator before the feed record is written.
        start();
        try {
            RecordStore.deleteRecordStore("PicoRSSf"); // left by an earlier test in this JVM
        } catch (Exception none) {
        }
        // Opening with true creates the store again after the delete, so the feed written below is
        // its only record.
        RecordStore feeds = RecordStore.openRecordStore("PicoRSSf", true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Fields go in the order title, URL, enabled flag; writeUTF gives each string a two-byte
        // length prefix.
        out.writeUTF("News");
        out.writeUTF(Phone.www("feeds/news.rss"));
        out.writeBoolean(true);
        feeds.addRecord(b.toByteArray(), 0, b.size());
        feeds.closeRecordStore();
        // A new instance is started so the feed record just written is read at startup.
        Phone phone = Phone.restart(); // reads the feed
        phone.waitFor("its main menu", d -> d == phone.field("mainMenu"));
        phone.select("Latest Articles");
        // Waiting on the count of four entries as well as the title keeps select from running
        // before the list is filled.
        phone.waitFor("the headlines", d -> "Latest Articles".equals(d.getTitle()) && phone.entries().size() == 4);
        phone.select(ARTICLE);
        return page(phone, ARTICLE);
    }

    /** Waits until the page with this title has finished loading. */
    static Phone page(Phone phone, String title) throws Exception {
        // The null ticker is taken as the end of loading, and the identity check against the top
        // of pageHistory keeps an older form with the same title from passing.
        phone.waitFor("page '" + title + "'", d -> d instanceof Form && title.equals(d.getTitle())
                && d.getTicker() == null && top(phone) != null && d == top(phone).form);
        return phone;
    }

    static FormSection top(Phone phone) {
        Vector<?> history = (Vector<?>) phone.field("pageHistory");
        // An empty history gives null, which page treats as not loaded yet.
        return history.isEmpty() ? null : (FormSection) history.lastElement();
    }

    static void follow(Phone phone, String link, String title) throws Exception {
        // Uses the link item's "Select link" command, then waits for the target page by its title.
        phone.pressItem(Phone.text(link), "Select link");
        page(phone, title);
    }

    /** Presses the button that opens the choice list at this index of the page. */
    static List openChoices(Phone phone, int index) throws Exception {
        // index counts the form's items from zero, as Form.get does.
        Form f = (Form) phone.screen();
        phone.pressItem(i -> i == f.get(index), "Select");
        // The list is returned so the caller can set its selection before pressing Ok.
        return (List) phone.waitFor("the choices", d -> d instanceof List);
    }

    @Test
    public void readAnArticleFollowItsLinksAndGoBack() throws Exception {
        java.util.List<String> requests = new ArrayList<>();
        // Every emulator message text is kept, so the phone call started from the tel link below
        // can be observed.
        Message.addListener((level, title, text, t) -> requests.add(text));
        Phone phone = openArticle();
        String text = phone.text();
        assertTrue(text, text.contains("The town council has bought a second ferry."));
        assertTrue(text, text.contains("Harbour Town News, 12 March\n"));
        // Item 3 is the article's image; the settings test checks that no ImageItem shows with
        // images off.
        assertTrue(((Form) phone.screen()).get(3) instanceof ImageItem);
        phone.pressItem(Phone.text("the ferry desk"), "Phone");
        phone.waitFor("the call", d -> requests.stream().anyMatch(r -> r.endsWith(" tel:+15550123")));

        follow(phone, "Home", "PicoRSS test site");
        // This item opens a List of the page's five links, titled after itself.
        phone.pressItem(Phone.text("(5) links"), "Select");
        phone.waitForTitle("(5) links");
        assertEquals(Arrays.asList("Home", "Harbour", "Library", "Match report", "Forms"), phone.entries());
        phone.press("Back");
        page(phone, "PicoRSS test site");
        phone.pressItem(Phone.text("(5) links"), "Select");
        phone.waitForTitle("(5) links");
        ((List) phone.screen()).setSelectedIndex(2, true);
        phone.press("Goto");
        page(phone, "Library opens on Sundays");
        assertEquals(Phone.www("article2.html"), top(phone).url);

        // Two Backs pop the Library page and then the home page, returning to the article.
        phone.press("Back");
        page(phone, "PicoRSS test site");
        phone.press("Back");
        page(phone, ARTICLE);
        FormSection before = top(phone);
        phone.press("Reload");
        page(phone, ARTICLE);
        // Reload builds a new FormSection for the same page.
        assertTrue(top(phone) != before);
        // One entry left: Reload did not push a second article entry, and the Backs popped the
        // other two.
        assertEquals(1, ((Vector<?>) phone.field("pageHistory")).size());
        // Back on the only page leaves the browser for the headline list.
        phone.press("Back");
        phone.waitForTitle("Latest Articles");
    }

    @Test
    public void formsAreSentByGetWithTheQueryOfTheirFieldsAndByPost() throws Exception {
        Phone phone = openArticle();
        follow(phone, "Home", "PicoRSS test site");
        phone.pressItem(Phone.text("(5) links"), "Select");
        phone.waitForTitle("(5) links");
        phone.select("Forms");
        page(phone, "Forms");
        // Item 2 is the query field; the value mixes an ampersand, quotes and a slash to test the
        // encoding.
        phone.type(2, "fish & \"chips\"/2");
        // Item 6 opens an exclusive choice list; index 2 is Sport.
        openChoices(phone, 6).setSelectedIndex(2, true);           // section: Sport
        phone.press("Ok");
        page(phone, "Forms");
        // Item 7 is a check box; clearing choice 0 drops its name from the query, as the expected
        // URL shows.
        openChoices(phone, 7).setSelectedIndex(0, false);          // the "Only new" box, cleared
        phone.press("Ok");
        page(phone, "Forms");
        phone.pressItem(Phone.text("Search"), "Submit");
        page(phone, "Form received");
        // Names as they are, values encoded (but for quotes), the empty password kept, no cleared
        // box, and only the button pressed.
        assertEquals(Phone.www("echo?q=fish+%26+\"chips\"%2F2&pin=&source=picorss&section=sport&size=short&go=Search"),
                top(phone).url);
        // The echo page shows the decoded value, so the app's encoding round-trips.
        assertTrue(phone.text(), phone.text().contains("Method: GET\nq = fish & \"chips\"/2\n"));

        phone.press("Back");
        page(phone, "Forms");
        // Item 15 is the name field of the POST form; its comment field keeps the preset "Nice
        // site".
        phone.type(15, "Ann");
        phone.pressItem(Phone.text("Send"), "Submit");
        page(phone, "Form received");
        // The POST result page is expected to have kind 10 in its history entry.
        assertEquals(10, top(phone).kind);
        assertTrue(phone.text(), phone.text().contains("Method: POST\nname = Ann\ncomment = Nice site\nsend = Send\n"));
    }

    /** Runs Find with this text; returns the text of the item found, or the alert's text. */
    static String find(Phone phone, String what, boolean exact, String command) throws Exception {
        // Each call opens Find afresh, types into item 0 and sets choice 0 of item 1, the
        // exact-case option, before pressing the command.
        phone.press("Find");
        phone.waitForTitle("Find");
        phone.type(0, what);
        phone.choose(1, 0, exact);
        phone.press(command);
        // The result is either the page again, with a selected item, or the app's alert form when
        // nothing matched.
        Displayable d = phone.waitFor("the result", s -> s == top(phone).form || s == phone.field("alertForm"));
        // The alert path presses Ok and waits for ARTICLE, so find is only used on the article
        // page.
        if (d != top(phone).form) {
            String alert = phone.text();
            phone.press("Ok");
            page(phone, ARTICLE);
            return alert;
        }
        Item found = top(phone).selectedItem;
        assertNotNull(found);
        return ((StringItem) found).getText();
    }

    @Test
    public void findGoesFromMatchToMatchAroundThePageWithTheCaseOption() throws Exception {
        Phone phone = openArticle();
        // Ignoring case, the matches run title, body text, the tel link, then wrap back to the
        // title.
        assertEquals(ARTICLE, find(phone, "FERRY", false, "Find first"));
        assertTrue(find(phone, "FERRY", false, "Find next").startsWith("The town council"));
        assertEquals("the ferry desk", find(phone, "FERRY", false, "Find next"));
        assertEquals(ARTICLE, find(phone, "FERRY", false, "Find next"));
        // With exact case "FERRY" matches nothing, since the page only has lower-case "ferry".
        assertEquals("Search string not found\n", find(phone, "FERRY", true, "Find first"));
        // Exact "Harbour" skips the title's lower-case "harbour" and lands on the dateline.
        assertEquals("Harbour Town News, 12 March", find(phone, "Harbour", true, "Find first"));
        assertSame(top(phone).form, phone.screen());
    }

    @Test
    public void theHelpPagesAreTheServersOwnPages() throws Exception {
        Phone phone = start();
        phone.select("Help");
        // Each row gives the Help list entry, the page title, and the file served under
        // stubs/www/help.
        String[][] pages = {{"Users Guide", "Users Guide", "usersguide.html"}, {"About", "About", "about.html"},
                {"Privacy", "Privacy", "privacy.html"}, {"Support PicoRSS", "Support", "support.html"}};
        for (String[] p : pages) {
            phone.waitForTitle("Help");
            phone.select(p[0]);
            page(phone, p[1]);
            // The file is read from the working directory, so the test must run from the project
            // root.
            String file = Files.readString(new File("stubs/www/help/" + p[2]).toPath());
            String heading = phone.text().split("\n")[0];
            // The page's first line must be an h2 heading of that file, which shows the page came
            // from the server.
            assertTrue(p[2] + ": " + heading, file.contains("<h2>" + heading + "</h2>"));
            phone.press("Back");
        }
        phone.waitForTitle("Help");
    }

    @Test
    public void tweetingALinkAsksForTheAccountOnlyOnce() throws Exception {
        // The proxy gets this file's path from the property, which is set before openArticle
        // starts the proxy.
        File tweets = File.createTempFile("tweets", ".txt");
        tweets.deleteOnExit();
        System.setProperty("proxy.tweets", tweets.getPath());
        Phone phone = openArticle();
        // Two rounds: only the first shows the Twitter account screen.
        for (int i = 0; i < 2; i++) {
            phone.pressItem(Phone.text("Home"), "Share");
            phone.waitForTitle("Share What");
            phone.select("Current link");
            phone.waitForTitle("Share Using");
            phone.select("Twitter");
            if (i == 0) {
                phone.waitForTitle("Twitter");
                phone.type(0, "reader42");
                phone.press("Done");
            }
            phone.waitForTitle("Tweet");
            // The Tweet box is filled with the link's URL.
            assertEquals(Phone.www("index.html"), phone.text());
            phone.press("Ok");
            page(phone, "Tweet posted");
            assertEquals("Posted as reader42:\n" + Phone.www("index.html") + "\n", phone.text());
            phone.press("Back");
            page(phone, ARTICLE);
        }
        java.util.List<String> lines = Files.readAllLines(tweets.toPath());
        // One line per post; each ends with tab-separated account and URL.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).endsWith("\treader42\t" + Phone.www("index.html")));
        // A new instance re-reads the settings record, so the account must have been saved, not
        // only held in memory.
        new PicoRSS();
        assertEquals("reader42", PicoRSS.settings.twitterAccount);
    }
}
