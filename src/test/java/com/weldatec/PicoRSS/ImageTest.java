/*
 * Exercises what can be done with images and media in a loaded page, against a local HTTP server.
 * The tests cover Image Ops (Fullsize, Zoom, OCR, Save), sharing by SMS, and the media player's
 * playback, volume, stop and Save. Static helpers do the shared work: headlines() adds a feed and
 * views it, open() and page() wait until a page has loaded, card() makes a temporary memory card,
 * and site() builds and serves a small site of its own. site() stores its server in the static
 * Phone.server, and stopServer stops whatever server that field holds after every test. Files
 * saved through the browser are compared byte for byte with the files served.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.lcdui.*;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.*;

import org.junit.After;
import org.junit.Test;

/** The operations on a page image, sharing, and media in a page. */
public class ImageTest {

    /**
     * The served originals, relative to the working directory; tests read the expected bytes from
     * here.
     */
    static final Path WWW = Path.of("stubs/www");

    @After
    public void stopServer() {
        // Phone.server is static and shared across tests, so it is stopped after each one.
        Phone.server.stop();
    }

    /** Adds a feed through Add Feed -> RSS URL and views its headlines. */
    static void headlines(Phone phone, String feedUrl) throws Exception {
        phone.waitForTitle("PicoRSS 3.0");
        phone.select("Add Feed");
        phone.waitForTitle("Add Feed");
        phone.select("RSS URL");
        phone.waitForTitle("Enter RSS URL");
        phone.type(0, feedUrl);
        phone.press("Ok");
        // The feed description screen is recognised by identity with the app's feedDescriptionForm
        // field, not by its title.
        phone.waitFor("the feed description", d -> d == phone.field("feedDescriptionForm"));
        phone.press("Add");
        // Add reports through an alert; View is pressed only after that alert has appeared.
        phone.waitForAlert();
        phone.press("View");
        phone.waitFor("the headlines", d -> d == phone.field("headlineList"));
    }

    /** Opens a headline and waits until its page has loaded. */
    static Form open(Phone phone, String headline) throws Exception {
        phone.select(headline);
        return page(phone, headline);
    }

    static Form page(Phone phone, String title) throws Exception {
        // A page counts as loaded only when its title matches and it has no ticker; a page that
        // still shows a ticker is treated as still loading.
        return (Form) phone.waitFor("page '" + title + "'", d -> title.equals(d.getTitle()) && d.getTicker() == null);
    }

    static Phone article() throws Exception {
        Phone phone = Phone.startWithServer();
        // Phone.www builds the URL of a file on the served site.
        headlines(phone, Phone.www("feeds/news.rss"));
        open(phone, "New ferry for the harbour");
        return phone;
    }

    /** A memory card with one root, c/, for the file browser. */
    static Path card() throws Exception {
        Path card = Files.createTempDirectory("card");
        Files.createDirectory(card.resolve("c"));
        // Points the file browser at this card, whose only root is c/.
        System.setProperty("picorss.fsroot", card.toString());
        return card;
    }

    static boolean has(Displayable d, String label) {
        // Phone.commands yields untyped elements, hence the cast to Command before reading the
        // label.
        return Phone.commands(d).stream().anyMatch(c -> label.equals(((Command) c).getLabel()));
    }

    @Test
    public void fullsizeZoomOcrAndSaveOnAPageImage() throws Exception {
        Path card = card();
        Phone phone = article();
        // pressItem finds the first page item that matches and invokes the named item command on
        // it.
        phone.pressItem(i -> i instanceof ImageItem, "Image");
        phone.waitForTitle("Image Ops");
        assertEquals(Arrays.asList("Fullsize", "Zoom", "Save", "OCR"), phone.entries());

        phone.select("Fullsize"); // [17]: the image's own bytes, not the page's scaled copy
        ImageCanvas full = (ImageCanvas) phone.waitFor("the full image", d -> d instanceof ImageCanvas);
        // Fullsize must show the served file's exact bytes, so the canvas data is compared with
        // photo.png on disk.
        assertArrayEquals(Files.readAllBytes(WWW.resolve("img/photo.png")), full.getImageData());
        phone.press("Back");
        phone.waitForTitle("Image Ops");

        phone.select("Zoom"); // [5] on the image URL
        // Zoom opens a page titled with the image's file name, whose first item is the image.
        assertTrue(page(phone, "photo.png").get(0) instanceof ImageItem);
        phone.press("Back");
        phone.waitForTitle("Image Ops");

        phone.press("Cancel");
        page(phone, "New ferry for the harbour");
        phone.pressItem(Phone.text("Home"), "Select link");
        page(phone, "PicoRSS test site");
        // A one-element array so the lambda can count; the counter rises only on ImageItems, so
        // ++images[0] == 2 holds at the second image.
        int[] images = {0};
        phone.pressItem(i -> i instanceof ImageItem && ++images[0] == 2, "Image"); // the page's second image, sign.png
        phone.waitForTitle("Image Ops");
        phone.select("OCR"); // [18] with the language picked
        phone.waitForTitle("Document language");
        phone.select("English");
        phone.press("Ok");
        page(phone, "OCR Results");
        // The OCR result page for sign.png must contain HELLO.
        assertTrue(phone.text(), phone.text().contains("HELLO"));
        phone.press("Back");
        page(phone, "PicoRSS test site");
        phone.press("Back");
        // Two Backs retrace the link: from the OCR results to the linked page, then to the
        // article.
        page(phone, "New ferry for the harbour");

        phone.pressItem(i -> i instanceof ImageItem, "Image");
        phone.waitForTitle("Image Ops");
        phone.select("Save"); // the file browser, from the memory card's roots
        phone.waitForTitle("Root Directories");
        phone.select("c/");
        phone.waitForTitle("c/");
        phone.press("Save as");
        phone.waitForTitle("Save As");
        // Save As is prefilled with the file name taken from the image URL.
        assertEquals("photo.png", ((TextField) ((Form) phone.screen()).get(0)).getString());
        phone.type(0, "hills.png");
        phone.press("Ok");
        assertEquals("File saved", phone.waitForAlert());
        // The saved file is compared with imageEntry's data, the bytes the app holds for the
        // image, rather than with the served file.
        assertArrayEquals(((CommandEntry) phone.field("imageEntry")).data, Files.readAllBytes(card.resolve("c/hills.png")));
    }

    @Test
    public void shareAnImageOrALinkBySms() throws Exception {
        Phone phone = article();
        Form article = (Form) phone.screen();
        phone.pressItem(i -> i instanceof ImageItem, "Share");
        phone.waitForTitle("Share What");
        // On an image, Share offers the page URL, the image itself and the image URL.
        assertEquals(Arrays.asList("Page URL", "Image", "Image URL"), phone.entries());
        phone.select("Image");
        phone.waitForTitle("Share Using");
        assertEquals(Arrays.asList("SMS"), phone.entries()); // an image is not tweeted
        phone.select("SMS");
        phone.waitForTitle("To");
        assertTrue(((Form) phone.field("messageForm")).get(1) instanceof ImageItem);
        // The image is placed at index 1 of the message form, and imageLocation holds its URL.
        assertEquals(Phone.www("img/photo.png"), phone.field("imageLocation")); // names the MMS image part

        // Cancel from the message asks first; Yes goes back one screen to Share Using.
        phone.press("Cancel"); // out of the message, back through Share Using and Share What to the page
        phone.waitForTitle("Confirm Action");
        phone.press("Yes");
        phone.waitForTitle("Share Using");
        phone.press("Back");
        phone.waitForTitle("Share What");
        phone.press("Back");
        phone.waitFor("the article", d -> d == article);

        phone.pressItem(Phone.text("Home"), "Share");
        phone.waitForTitle("Share What");
        // On a link, Share offers Current link in place of the image choices, and Twitter becomes
        // available.
        assertEquals(Arrays.asList("Page URL", "Current link"), phone.entries());
        phone.select("Current link");
        phone.waitForTitle("Share Using");
        assertEquals(Arrays.asList("SMS", "Twitter"), phone.entries());
        phone.select("SMS");
        phone.waitForTitle("To");
        // The message text field is prefilled with the link's URL.
        assertEquals(Phone.www("index.html"), ((TextField) ((Form) phone.field("messageForm")).get(0)).getString());
        // Sharing a link leaves no photo data set.
        assertNull(PicoRSS.photoData);
    }

    @Test
    public void aMediaElementPlaysToItsEndAndIsSavedToAFile() throws Exception {
        Path card = card();
        Phone phone = article();
        phone.pressItem(Phone.text("Home"), "Select link");
        page(phone, "PicoRSS test site");
        phone.pressItem(Phone.text("a short tone (WAV)"), "Select link");
        MediaPlayerForm player = (MediaPlayerForm) phone.waitFor("the media player", d -> d instanceof MediaPlayerForm);
        // The wait ends when the progress gauge is labelled Done; the gauge then reads 100.
        phone.waitFor("the end", d -> player.progressGauge != null && "Done".equals(player.progressGauge.getLabel()));
        assertEquals(100, player.progressGauge.getValue());
        assertFalse(has(player, "Stop")); // gone at the end

        phone.press("Save"); // [23]: the media file through the file browser
        phone.waitForTitle("Root Directories");
        phone.select("c/");
        phone.waitForTitle("c/");
        phone.press("Save as");
        phone.waitForTitle("Save As");
        phone.press("Ok");
        assertEquals("File saved", phone.waitForAlert());
        // Ok without typing saves under the default name tone.wav, whose bytes must match the
        // served file.
        assertArrayEquals(Files.readAllBytes(WWW.resolve("media/tone.wav")), Files.readAllBytes(card.resolve("c/tone.wav")));
    }

    /** A site of its own for the stand-in: a minute of quiet (WAV), a page with a photo and a link to the sound, a feed of both. */
    static Path site() throws Exception {
        Path www = Files.createDirectories(Files.createTempDirectory("stubs").resolve("www"));
        // 8000 one-byte mono frames per second times 60 gives 480000 frames, so the file plays for
        // a minute and is still playing while the test runs.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * 60]),
                new AudioFormat(8000, 8, 1, false, false), 8000 * 60),
                AudioFileFormat.Type.WAVE, www.resolve("long.wav").toFile());
        Files.copy(WWW.resolve("img/photo.png"), www.resolve("photo.png"));
        // 1000 zero bytes under a .3gp name, which the player cannot play.
        Files.write(www.resolve("clip.3gp"), new byte[1000]);
        Files.writeString(www.resolve("page.html"),
                "<p><img src=\"photo.png\"> <a href=\"long.wav\">quiet</a> <a href=\"clip.3gp\">clip</a></p>");
        Files.writeString(www.resolve("site.rss"), "<rss version=\"2.0\"><channel><title>Site</title>"
                + "<item><title>A minute of quiet</title><link>long.wav</link></item>"
                + "<item><title>A photo</title><link>page.html</link></item></channel></rss>");
        // The server serves the temporary directory that contains www, so site URLs resolve under
        // www/ as they do for the stubs site.
        Phone.server = proxy.ProxyServer.start(0, www.getParent());
        return www;
    }

    static MediaPlayerForm playing(Phone phone) throws Exception {
        // Playing means the player form has a progress gauge and still offers Stop.
        return (MediaPlayerForm) phone.waitFor("the player playing", d -> d instanceof MediaPlayerForm
                && ((MediaPlayerForm) d).progressGauge != null && has(d, "Stop"));
    }

    @Test
    public void volumeMuteAndStopWhilePlaying() throws Exception {
        site();
        Phone phone = Phone.start("PicoRSS-Server-URL: " + Phone.server.getServerUrl());
        headlines(phone, Phone.www("site.rss"));
        phone.select("A minute of quiet");
        MediaPlayerForm player = playing(phone);
        // getPlayer gives the form's player, and its VolumeControl lets the test read mute and
        // level directly.
        VolumeControl volume = (VolumeControl) MediaPlayerForm.getPlayer(player).getControl("VolumeControl");

        phone.press("Mute");
        assertTrue(volume.isMuted());
        phone.press("Mute off");
        assertFalse(volume.isMuted());
        phone.press("Mute");
        phone.press("Volume");
        Gauge gauge = (Gauge) ((Form) phone.waitForTitle("Volume")).get(0);
        // The gauge starts at 10; setting it to 3 and notifying gives a level of 3 × 10 = 30, and
        // mute is lifted.
        assertEquals(10, gauge.getValue());
        gauge.setValue(3);
        gauge.notifyStateChanged(); // moving the gauge lifts mute and sets the level in tens
        assertEquals(30, volume.getLevel());
        assertFalse(volume.isMuted());
        phone.press("Back");
        phone.waitFor("the player", d -> d == player);

        phone.press("Stop");
        // Stop releases the player, so getPlayer then returns null, and the gauge moves to Done.
        assertNull(MediaPlayerForm.getPlayer(player));
        phone.waitFor("the gauge at Done", d -> "Done".equals(player.progressGauge.getLabel()));
        phone.press("Back");
        // Back from the player shows a page titled with the media URL that reports the shutdown.
        page(phone, Phone.www("long.wav"));
        assertTrue(phone.text(), phone.text().contains("Media player shutdown"));
    }

    /** Media the phone cannot play; Fullsize [17] and the player's Save [23] of a file the server no longer has. */
    @Test
    public void mediaThatCannotPlayAndFilesThatAreGone() throws Exception {
        Path www = site();
        Phone phone = Phone.start("PicoRSS-Server-URL: " + Phone.server.getServerUrl());
        headlines(phone, Phone.www("site.rss"));
        open(phone, "A photo");
        // The image is deleted after the page has loaded, so Fullsize has to fetch it again, and
        // it fails with an alert.
        Files.delete(www.resolve("photo.png"));
        phone.pressItem(i -> i instanceof ImageItem, "Image");
        phone.waitForTitle("Image Ops");
        phone.select("Fullsize");
        assertEquals("Failed to display image in fullsize mode\n", phone.waitForAlert());
        phone.press("Ok");

        page(phone, "A photo");
        phone.pressItem(Phone.text("clip"), "Select link");
        page(phone, Phone.www("clip.3gp"));
        // The unplayable clip ends on a page titled with its URL that carries an error message
        // instead of a player.
        assertTrue(phone.text(), phone.text().contains("Unable to play this media URL"));
        phone.press("Back");
        page(phone, "A photo");
        phone.pressItem(Phone.text("quiet"), "Select link");
        playing(phone);
        // The WAV is deleted while it plays, so Save has to load the URL again, and it fails with
        // an alert.
        Files.delete(www.resolve("long.wav"));
        phone.press("Save");
        assertEquals("Unable to load this URL\n", phone.waitForAlert());
    }
}
