/*
 * Tests feed listings, feed editing and the feed catalogue end to end, on a phone started with a
 * server that offers two feeds. start sets settings.pageRows, the number of headlines fetched per
 * listing before "Load More...". addFeed subscribes through the RSS URL screen and always returns
 * to the main menu, so tests can chain it. waitForRows and the other helpers wait for a screen's
 * title or content, and assertions follow only once the wait is met.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Latest Articles, My Feeds and Add Feed, against the proxy-server stand-in. */
public class FeedsTest {

    /**
     * These are the feed titles as feed pages and the catalogue show them; tests match screen
     * titles and list entries against them.
     */
    static final String NEWS = "Harbour Town News", TECH = "Workbench Tech";

    /** Starts the app with the stand-in, showing at most rows headlines a listing. */
    static Phone start(int rows) throws Exception {
        Phone phone = Phone.startWithServer();
        phone.waitForTitle("PicoRSS 3.0");
        // Set after boot and before any listing; tests change it mid-run to alter the size of the
        // next listing.
        PicoRSS.settings.pageRows = rows;
        return phone;
    }

    /** Add Feed > RSS URL > Ok > Add, then back to the main menu. */
    static void addFeed(Phone phone, String path, String title) throws Exception {
        phone.select("Add Feed");
        phone.waitForTitle("Add Feed");
        phone.select("RSS URL");
        phone.waitForTitle("Enter RSS URL");
        phone.type(0, Phone.www(path));
        phone.press("Ok");
        // The feed's page is titled with the feed title; Add subscribes and shows the
        // confirmation.
        phone.waitForTitle(title);
        phone.press("Add");
        added(phone);
        // The three Backs retrace RSS URL, Add Feed and the main menu.
        back(phone, "Enter RSS URL");
        back(phone, "Add Feed");
        back(phone, "PicoRSS 3.0");
    }

    static void back(Phone phone, String title) throws Exception {
        phone.press("Back");
        phone.waitForTitle(title);
    }

    static void added(Phone phone) throws Exception {
        // The confirmation is a Form whose text carries the success message, not an Alert.
        phone.waitFor("the added alert", d -> d instanceof javax.microedition.lcdui.Form
                && phone.text().contains("RSS feed has been added successfully"));
    }

    /** Waits until the headline list shows exactly these rows. */
    static void waitForRows(Phone phone, String title, String... rows) throws Exception {
        // Title, type and exact entries must all match, so a list still holding earlier rows does
        // not satisfy the wait.
        phone.waitFor(title + " " + Arrays.toString(rows), d -> title.equals(d.getTitle()) && d instanceof List
                && phone.entries().equals(Arrays.asList(rows)));
    }

    @Test
    public void latestArticlesMergesEnabledFeedsNewestFirstAndLoadsMore() throws Exception {
        Phone phone = start(2);
        addFeed(phone, "feeds/news.rss", NEWS);
        addFeed(phone, "feeds/tech.atom", TECH);
        phone.select("Latest Articles");
        // With pageRows 2, the merged listing takes the two newest headlines across both feeds,
        // here one from each.
        waitForRows(phone, "Latest Articles", "New ferry for the harbour", "A tiny weather station", "Load More...");
        // Load More asks from the number of headlines shown (the rows above "Load More..."): no repeat, no gap.
        phone.select("Load More...");
        // After two rows, the next request starts at 2 and brings two more. The third brings only
        // one, since the feeds hold five headlines in all.
        waitForRows(phone, "Latest Articles", "New ferry for the harbour", "A tiny weather station",
                "Library opens on Sundays", "Harbour FC win 2–1", "Load More...");
        phone.select("Load More...");
        waitForRows(phone, "Latest Articles", "New ferry for the harbour", "A tiny weather station",
                "Library opens on Sundays", "Harbour FC win 2–1", "Soldering for beginners", "Load More...");
        phone.select("Load More...");
        // A request starting at 5 finds nothing; an alert tells so, and the list keeps its five
        // rows.
        assertEquals("No more headlines were found", phone.waitForAlert().trim());
        phone.press("Ok");
        phone.waitForTitle("Latest Articles");
        assertEquals(5, phone.entries().size());
        // Rows and links stay in step after Load More: the fourth row opens the fourth link.
        phone.select("Harbour FC win 2–1");
        // The wait also needs the article screen to have no ticker, besides the right title.
        phone.waitFor("the article", d -> "Harbour FC win 2–1".equals(d.getTitle()) && d.getTicker() == null);
        assertTrue(phone.text().contains("late goal"));
        // The visited headline is marked at once, and again in the next listing.
        back(phone, "Latest Articles");
        // Index 3 is the fourth row, the headline just opened.
        assertSame(phone.field("readIcon"), ((List) phone.screen()).getImage(3));
        back(phone, "PicoRSS 3.0");
        // pageRows 4 makes a fresh listing show four rows at once. Its third row is unread, and
        // its fourth, visited before, carries the read icon.
        PicoRSS.settings.pageRows = 4;
        phone.select("Latest Articles");
        waitForRows(phone, "Latest Articles", "New ferry for the harbour", "A tiny weather station",
                "Library opens on Sundays", "Harbour FC win 2–1", "Load More...");
        List list = (List) phone.screen();
        assertSame(phone.field("unreadIcon"), list.getImage(2));
        assertSame(phone.field("readIcon"), list.getImage(3));
    }

    /** Settings > Latest Articles: turns one feed on or off. */
    static void setActive(Phone phone, int row, boolean on) throws Exception {
        phone.select("Settings");
        phone.waitForTitle("Settings");
        phone.select("Latest Articles");
        phone.waitForTitle("Active Feeds");
        ((List) phone.screen()).setSelectedIndex(row, on);
        phone.press("Save");
        phone.waitForTitle("Settings");
        back(phone, "PicoRSS 3.0");
    }

    @Test
    public void latestArticlesReadsOnlyEnabledFeedsAndSaysNoFeedsWhenNone() throws Exception {
        Phone phone = start(1);
        phone.select("Latest Articles");
        assertTrue(phone.waitForAlert().contains("You currently have no feeds"));
        phone.press("Ok");
        phone.waitForTitle("PicoRSS 3.0");
        addFeed(phone, "feeds/news.rss", NEWS);
        addFeed(phone, "feeds/tech.atom", TECH);
        // Row 0 is NEWS, so only TECH headlines follow, one per page since pageRows is 1.
        setActive(phone, 0, false);
        phone.select("Latest Articles");
        waitForRows(phone, "Latest Articles", "A tiny weather station", "Load More...");
        phone.select("Load More...");
        waitForRows(phone, "Latest Articles", "A tiny weather station", "Soldering for beginners", "Load More...");
        back(phone, "PicoRSS 3.0");
        // With both feeds off, the listing reports no feeds, just as it did before any were added.
        setActive(phone, 1, false);
        phone.select("Latest Articles");
        assertTrue(phone.waitForAlert().contains("You currently have no feeds"));
    }

    @Test
    public void myFeedsOpensEditsAndDeletesAFeed() throws Exception {
        Phone phone = start(2);
        addFeed(phone, "feeds/news.rss", NEWS);
        addFeed(phone, "feeds/tech.atom", TECH);
        phone.select("My Feeds");
        phone.waitForTitle("My Feeds");
        // A single feed lists only its own headlines, two per page.
        phone.select(NEWS);
        waitForRows(phone, NEWS, "New ferry for the harbour", "Library opens on Sundays", "Load More...");
        phone.select("Load More...");
        waitForRows(phone, NEWS, "New ferry for the harbour", "Library opens on Sundays", "Harbour FC win 2–1",
                "Load More...");
        back(phone, "My Feeds");
        phone.press("Edit");
        phone.waitForTitle("Edit Feed");
        // Field 0 is the title and field 1 the URL; the new URL points at a page that is not a
        // feed.
        phone.type(0, "Town");
        phone.type(1, Phone.www("index.html"));
        phone.press("Save");
        phone.waitFor("the edited list", d -> d instanceof List && phone.entries().equals(Arrays.asList("Town", TECH)));
        // The feed now reads the new URL, which is not a feed.
        phone.select("Town");
        // The feed is read from the edited URL, so it finds no headlines instead of the old
        // feed's.
        assertEquals("No headlines were found", phone.waitForAlert().trim());
        phone.press("Ok");
        phone.waitForTitle("My Feeds");
        ((List) phone.screen()).setSelectedIndex(1, true);
        phone.press("Delete");
        phone.waitForTitle("Confirm Action");
        assertTrue(phone.text().contains("delete feed: '" + TECH + "'"));
        // No leaves both feeds in place.
        phone.press("No");
        phone.waitFor("the list", d -> d instanceof List && phone.entries().equals(Arrays.asList("Town", TECH)));
        ((List) phone.screen()).setSelectedIndex(1, true);
        phone.press("Delete");
        phone.waitForTitle("Confirm Action");
        phone.press("Yes");
        phone.waitFor("the list", d -> d instanceof List && phone.entries().equals(Arrays.asList("Town")));
        // What was saved is what a restart reads back.
        Phone again = Phone.restart();
        again.waitForTitle("PicoRSS 3.0");
        again.select("My Feeds");
        again.waitFor("the list", d -> d instanceof List && again.entries().equals(Arrays.asList("Town")));
        again.press("Edit");
        again.waitForTitle("Edit Feed");
        // The edited URL survived the restart, not only the new title.
        assertTrue(again.text().contains(Phone.www("index.html")));
    }

    @Test
    public void addFeedByUrlChecksTheUrlFirst() throws Exception {
        Phone phone = start(10);
        phone.select("Add Feed");
        phone.waitForTitle("Add Feed");
        phone.select("RSS URL");
        phone.waitForTitle("Enter RSS URL");
        // An empty URL is refused before anything loads; a page that is not a feed comes next,
        // then a real feed.
        phone.type(0, "");
        phone.press("Ok");
        assertEquals("Enter the URL of the RSS feed", phone.waitForAlert().trim());
        phone.press("Ok");
        phone.waitForTitle("Enter RSS URL");
        phone.type(0, Phone.www("index.html"));
        phone.press("Ok");
        assertEquals("RSS feed could not be loaded", phone.waitForAlert().trim());
        phone.press("Ok");
        phone.waitForTitle("Enter RSS URL");
        phone.type(0, Phone.www("feeds/news.rss"));
        phone.press("Ok");
        phone.waitForTitle(NEWS);
        // Before subscribing, the feed page shows the feed's description.
        assertTrue(phone.text().contains("News from the harbour and the town"));
        phone.press("Add");
        added(phone);
        // View on the confirmation opens the feed's headlines directly.
        phone.press("View");
        waitForRows(phone, NEWS, "New ferry for the harbour", "Library opens on Sundays", "Harbour FC win 2–1",
                "Load More...");
    }

    @Test
    public void searchTopTenAndRandomListTheCatalogue() throws Exception {
        Phone phone = start(10);
        phone.select("Add Feed");
        phone.waitForTitle("Add Feed");
        phone.select("Search");
        phone.waitForTitle("Search Keyword");
        // Blank input counts as no search term.
        phone.type(0, "  ");
        phone.press("Search");
        assertEquals("Enter at least one search term", phone.waitForAlert().trim());
        phone.press("Ok");
        phone.waitForTitle("Search Keyword");
        phone.type(0, "no such thing");
        phone.press("Search");
        assertTrue(phone.waitForAlert().startsWith("Your search found no results"));
        phone.press("Ok");
        phone.waitForTitle("Search Keyword");
        phone.type(0, "weather electronics");
        phone.press("Search");
        phone.waitForTitle("Search Results");
        // These two terms are expected to return TECH alone.
        assertEquals(Arrays.asList(TECH), phone.entries());
        phone.select(TECH);
        phone.waitForTitle(TECH);
        assertTrue(phone.text().contains("Small electronics projects"));
        phone.press("Add");
        added(phone);
        back(phone, "Search Results");
        // After subscribing, the search result row shows the subscribed icon.
        assertSame(phone.field("subscribedIcon"), ((List) phone.screen()).getImage(0));
        back(phone, "Search Keyword");
        back(phone, "Add Feed");

        phone.select("Top 10 Feeds");
        phone.waitForTitle("Top 10 Feeds");
        // Top 10 lists both feeds in this order; only TECH, subscribed above, carries the
        // subscribed icon.
        assertEquals(Arrays.asList(NEWS, TECH), phone.entries());
        List top = (List) phone.screen();
        assertSame(phone.field("feedIcon"), top.getImage(0));
        assertSame(phone.field("subscribedIcon"), top.getImage(1));
        back(phone, "Add Feed");
        phone.select("10 Random Feeds");
        phone.waitForTitle("10 Random Feeds");
        // The random list has no fixed order, so it is compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(NEWS, TECH)), new HashSet<>(phone.entries()));
        phone.select(NEWS);
        phone.waitForTitle(NEWS);
        // Subscribing from the random list leads to the same confirmation and View as from the URL
        // screen.
        phone.press("Add");
        added(phone);
        phone.press("View");
        waitForRows(phone, NEWS, "New ferry for the harbour", "Library opens on Sundays", "Harbour FC win 2–1",
                "Load More...");
    }
}
