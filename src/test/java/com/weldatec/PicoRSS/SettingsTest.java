/*
 * Drives each settings screen through open, which selects a row and presses Select, then changes
 * fields and saves. A fresh instance from Phone.restart reads the values back, checked on the
 * screens or in PicoRSS.settings. Most tests point at port 9, where nothing listens, so only local
 * screens run; the first test ends by opening an article through PageTest, which starts the proxy.
 * Further tests cover defaults for empty or zero numbers, per-feed active flags, the Statistics
 * counters and Reset, and keeping the Twitter account.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The settings screens, each saved and read back after a restart; Help and Statistics. */
public class SettingsTest {

    /**
     * Nothing listens here; the property only lets the app start.
     */
    private static final String SERVER = "PicoRSS-Server-URL: http://127.0.0.1:9/Pico/";

    /** Opens an entry of the current list with its Select command (the way that works with touchscreen on). */
    private static void open(Phone phone, String entry, String title) throws Exception {
        ((List) phone.screen()).setSelectedIndex(phone.entries().indexOf(entry), true);
        // Pressing the Select command, unlike Phone.select's List.SELECT_COMMAND, is what the open
        // doc comment says works with touchscreen on.
        phone.press("Select");
        // A null title is for rows that show an alert instead of a titled screen.
        if (title != null) {
            phone.waitForTitle(title);
        }
    }

    private static Phone settings(Phone phone) throws Exception {
        phone.waitForTitle("PicoRSS 3.0");
        open(phone, "Settings", "Settings");
        return phone;
    }

    /** The on/off state of each choice of the choice group at this index of the current form. */
    private static String flags(Phone phone, int index) {
        ChoiceGroup g = (ChoiceGroup) ((Form) phone.screen()).get(index);
        boolean[] f = new boolean[g.size()];
        // Arrays.toString gives strings such as "[true, false]" for comparison.
        g.getSelectedFlags(f);
        return Arrays.toString(f);
    }

    private static void save(Phone phone) throws Exception {
        phone.press("Save");
        phone.waitForTitle("Settings");
    }

    @Test
    public void everySettingIsSavedAndReadBackAfterARestart() throws Exception {
        Phone phone = settings(Phone.start(SERVER));
        open(phone, "Headlines", "Headline Settings");
        phone.type(0, "25");
        save(phone);
        open(phone, "Touchscreen", "Touchscreen Setting");
        phone.choose(0, 0, true);
        save(phone);
        open(phone, "Browsing", "Browser Settings");
        // Choice 1 of group 0, choice 2 of group 1, the even choices of group 2, and choice 1 of
        // group 3 are set.
        phone.choose(0, 1, true);
        phone.choose(1, 2, true);
        for (int i = 0; i < 6; i++) {
            phone.choose(2, i, i % 2 == 0);
        }
        phone.choose(3, 1, true);
        save(phone);
        open(phone, "SMS", "SMS Settings");
        phone.type(0, "300");
        phone.choose(1, 0, true);
        phone.choose(2, 0, true);
        phone.choose(2, 1, false);
        save(phone);
        open(phone, "Twitter", "Twitter");
        phone.type(0, "reader@example.com");
        save(phone);

        phone = settings(Phone.restart());
        // After the restart the Browsing choices are expected to give a large plain font.
        assertEquals(Font.SIZE_LARGE, ((Font) phone.field("plainFont")).getSize());
        open(phone, "Headlines", "Headline Settings");
        assertEquals("Headlines per listing: 25\n", phone.text());
        phone.press("Cancel");
        phone.waitForTitle("Settings");
        open(phone, "Touchscreen", "Touchscreen Setting");
        assertEquals("[true]", flags(phone, 0));
        phone.press("Cancel");
        phone.waitForTitle("Settings");
        open(phone, "Browsing", "Browser Settings");
        // Only the chosen flag is set in the groups that allow one choice, while group 2 keeps its
        // even pattern.
        assertEquals(Arrays.asList("[false, true]", "[false, false, true]", "[true, false, true, false, true, false]",
                "[false, true]"), Arrays.asList(flags(phone, 0), flags(phone, 1), flags(phone, 2), flags(phone, 3)));
        phone.press("Cancel");
        phone.waitForTitle("Settings");
        open(phone, "SMS", "SMS Settings");
        // Groups 1 and 2 are read back: choice 0 set, and choice 1 of group 2 cleared.
        assertEquals(Arrays.asList("[true, false]", "[true, false]"), Arrays.asList(flags(phone, 1), flags(phone, 2)));
        assertTrue(phone.text(), phone.text().startsWith("Max text msg length: 300\n"));
        phone.press("Cancel");
        phone.waitForTitle("Settings");
        open(phone, "Twitter", "Twitter");
        assertEquals("Twitter username or email: reader@example.com\n", phone.text());
        phone.press("Cancel");
        phone.waitForTitle("Settings");
        open(phone, "Touchscreen", "Touchscreen Setting");
        phone.choose(0, 0, false); // off again, so that the headlines open when selected
        save(phone);

        phone = PageTest.openArticle(); // Images Off: the article comes without its image, text and links stay
        assertTrue(phone.text(), phone.text().contains("The town council has bought a second ferry."));
        Form article = (Form) phone.screen();
        for (int i = 0; i < article.size(); i++) {
            assertFalse(article.get(i) instanceof ImageItem);
        }
        // Stops the proxy that openArticle started.
        Phone.server.stop();
    }

    /** Headlines: empty gives 10, zero is kept; SMS length: empty or zero gives 140; Cancel keeps the old value. */
    @Test
    public void emptyOrZeroNumbersFallBackToTheirDefaults() throws Exception {
        Phone phone = settings(Phone.start(SERVER));
        // Each row gives the list entry, screen title, typed value and expected value shown after
        // saving.
        String[][] cases = {{"Headlines", "Headline Settings", "", "10"}, {"Headlines", "Headline Settings", "0", "0"},
                {"SMS", "SMS Settings", "", "140"}, {"SMS", "SMS Settings", "0", "140"}};
        for (String[] c : cases) {
            open(phone, c[0], c[1]);
            phone.type(0, c[2]);
            save(phone);
            open(phone, c[0], c[1]);
            // The first line must end in ": " and the value, as in "Headlines per listing: 10".
            assertTrue(c[0] + " '" + c[2] + "': " + phone.text(), phone.text().matches("[^\\n]*: " + c[3] + "\\n(?s).*"));
            // Typing 7 and then pressing Cancel must leave the saved value unchanged.
            phone.type(0, "7");
            phone.press("Cancel");
            phone.waitForTitle("Settings");
        }
        // 0 and 140 are the last saved values, so no Cancel changed them.
        assertEquals(Arrays.asList(0, 140), Arrays.asList(PicoRSS.settings.pageRows, PicoRSS.settings.maxLength));
    }

    /** Active feeds: "no feeds" alert without feeds; Save writes each changed feed, Cancel writes nothing. */
    @Test
    public void activeFeedsAreSavedPerFeed() throws Exception {
        Phone phone = settings(Phone.start(SERVER));
        // The title is null because with no feeds an alert shows instead of a list.
        open(phone, "Latest Articles", null);
        assertTrue(phone.waitForAlert().startsWith("You currently have no feeds"));

        // saveFeed is called by reflection to write feed records directly, without the feed
        // screens.
        Method saveFeed = PicoRSS.class.getDeclaredMethod("saveFeed", Feed.class);
        saveFeed.setAccessible(true);
        saveFeed.invoke(phone.app, new Feed("Tech", "http://example.com/tech.atom", false, -1));
        saveFeed.invoke(phone.app, new Feed("News", "http://example.com/news.rss", true, -1));
        phone = settings(Phone.restart());
        open(phone, "Latest Articles", "Active Feeds");
        // The list shows News before Tech, although Tech was saved first.
        assertEquals(Arrays.asList("News", "Tech"), phone.entries());
        ((List) phone.screen()).setSelectedFlags(new boolean[] {false, false});
        phone.press("Cancel");
        phone.waitForTitle("Settings");
        open(phone, "Latest Articles", "Active Feeds");
        ((List) phone.screen()).setSelectedFlags(new boolean[] {false, true});
        save(phone);

        phone = settings(Phone.restart());
        open(phone, "Latest Articles", "Active Feeds");
        boolean[] on = new boolean[2];
        ((List) phone.screen()).getSelectedFlags(on);
        assertEquals("[false, true]", Arrays.toString(on));
    }

    @Test
    public void statisticsShowTheCountersAndResetClearsTheTotalsAndRecordsTheDate() throws Exception {
        Phone phone = Phone.start(SERVER);
        phone.waitForTitle("PicoRSS 3.0");
        open(phone, "Help", "Help");
        assertEquals(Arrays.asList("Users Guide", "About", "Privacy", "Support PicoRSS", "Statistics"), phone.entries());
        // 3 * 1024 bytes shows as 3 KB and 2048 as 2 KB; a resetTime of 0 shows "Never".
        PicoRSS.settings.bytesSinceReset = 3 * 1024;
        PicoRSS.settings.resetTime = 0;
        PicoRSS.settings.bytesThisMonth = 2048;
        PicoRSS.smsSentTotal = 5;
        PicoRSS.smsSentCount = 2;
        PicoRSS.mmsSentTotal = 4;
        PicoRSS.mmsSentCount = 1;
        open(phone, "Statistics", "Statistics");
        String month = "Data this month: 2 KB\n\nSMS this month: 2\n\nMMS this month: 1\n\n";
        assertEquals("Since reset: 3 KB data, 5 SMS, 4 MMS messages\n\nReset date: Never\n\n" + month, phone.text());

        phone.press("Reset");
        Calendar now = Calendar.getInstance();
        // The date shows as day/month/year, with 1 added because Calendar's month is 0-based.
        String date = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        // The screen is polled until its text shows the reset figures.
        phone.waitFor("the reset figures", d -> phone.text().startsWith("Since reset: 0 bytes"));
        assertEquals("Since reset: 0 bytes data, 0 SMS, 0 MMS messages\n\nReset date: " + date + "\n\n" + month, phone.text());
        phone.press("Ok");
        phone.waitForTitle("Help");

        Phone.restart().waitForTitle("PicoRSS 3.0");
        // Reset clears the totals but keeps this month's SMS and MMS counts of 2 and 1.
        assertEquals(Arrays.asList(0L, 0L, 0L, 2L, 1L), Arrays.asList(PicoRSS.settings.bytesSinceReset, PicoRSS.smsSentTotal,
                PicoRSS.mmsSentTotal, PicoRSS.smsSentCount, PicoRSS.mmsSentCount));
        // resetTime must be the moment of Reset, within a minute of now.
        assertTrue(System.currentTimeMillis() - PicoRSS.settings.resetTime < 60000);
    }

    /** Sharing to Twitter asks for the account once (Done), keeps it, and does not ask again. */
    @Test
    public void theTwitterAccountIsAskedForOnceAndThenKept() throws Exception {
        Phone phone = Phone.start(SERVER);
        // A blank account makes Share ask for it.
        PicoRSS.settings.twitterAccount = "";
        phone.waitForTitle("PicoRSS 3.0");
        // Contacts with no saved contacts first shows a confirmation; No leads to the New Contact
        // form.
        open(phone, "Contacts", "Confirm Action");
        phone.press("No");
        phone.waitForTitle("New Contact");
        phone.type(0, "Ann Bee");
        phone.type(1, "ann@example.com");
        phone.press("Save");
        phone.waitForTitle("Contacts");
        phone.press("Share");
        phone.waitForTitle("Share Using");
        open(phone, "Twitter", "Twitter");
        phone.type(0, "reader@example.com");
        // Done keeps the account and goes on to the Tweet box.
        phone.press("Done");
        phone.waitForTitle("Tweet");
        phone.press("Cancel");
        phone.waitForTitle("Share Using");
        // The second time Twitter goes straight to Tweet, without asking.
        open(phone, "Twitter", "Tweet");
        Phone.restart().waitForTitle("PicoRSS 3.0");
        // The restart reads the settings record, so the account was saved.
        assertEquals("reader@example.com", PicoRSS.settings.twitterAccount);
    }
}
