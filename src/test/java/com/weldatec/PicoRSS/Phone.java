package com.weldatec.PicoRSS;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator the way a user does: it reads the current screen and presses
 * its commands through the screen's own listener.
 */
final class Phone {

    /**
     * Milliseconds: each wait gives up after 20 seconds.
     */
    static final long TIMEOUT = 20000;

    final PicoRSS app;

    private Phone(PicoRSS app) {
        this.app = app;
    }

    /** Starts the MIDlet in MicroEmulator with the given MIDlet properties ("Key: value" lines). */
    static Phone start(String... properties) throws Exception {
        File jad = File.createTempFile("picorss", ".jad");
        jad.deleteOnExit();
        // Each property is appended as its own line after this first one.
        StringBuilder text = new StringBuilder("MIDlet-Jar-Size: 100000\n");
        for (String p : properties) {
            text.append(p).append('\n');
        }
        Files.writeString(jad.toPath(), text);
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "stubs.messaging.MessagingInit",
                "--impl", "stubs.files.FilesInit", "--propertiesjad", jad.getPath(), "com.weldatec.PicoRSS.PicoRSS"});
        // Headless.main returns once the MIDlet has started, so it can be fetched from
        // MIDletBridge.
        return new Phone((PicoRSS) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the app again as after Exit: a new instance re-reads the settings record and starts. */
    static Phone restart() throws Exception {
        PicoRSS app = new PicoRSS();
        // Runs on the test thread, and the instance already running is not stopped here.
        app.startApp();
        return new Phone(app);
    }

    /** Starts the proxy-server stand-in on a free loopback port, then the MIDlet pointed at it. */
    static Phone startWithServer() throws Exception {
        // Port 0 lets the system choose a free port. The server is static, so www() always uses
        // the one started last.
        server = proxy.ProxyServer.start(0);
        return start("PicoRSS-Server-URL: " + server.getServerUrl());
    }

    static proxy.ProxyServer server;

    /** A URL of the stand-in's own web folder (stubs/www). */
    static String www(String path) {
        // Throws NullPointerException if startWithServer has not run yet.
        return server.getBaseUrl() + "/www/" + path;
    }

    Displayable screen() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits until the current screen passes the test, and returns it. */
    Displayable waitFor(String what, Predicate<Displayable> test) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Displayable d = screen();
            // A null screen is skipped, so tests may dereference the screen inside their
            // predicates.
            if (d != null && test.test(d)) {
                return d;
            }
            // Polls every 50 ms until TIMEOUT runs out.
            Thread.sleep(50);
        }
        // The failure names the screen that is actually showing and its commands.
        throw new AssertionError("timed out waiting for " + what + "; screen is " + describe(screen()));
    }

    Displayable waitForTitle(String title) throws InterruptedException {
        return waitFor("screen '" + title + "'", d -> title.equals(d.getTitle()));
    }

    /** Waits for an alert-like screen and returns its text (Alert or the app's alert form). */
    String waitForAlert() throws InterruptedException {
        Displayable d = waitFor("an alert", s -> s instanceof Alert || s == field("alertForm"));
        return d instanceof Alert ? ((Alert) d).getString() : text();
    }

    Object field(String name) {
        try {
            java.lang.reflect.Field f = PicoRSS.class.getDeclaredField(name);
            f.setAccessible(true);
            // Reads a private field of the app. If that field is renamed, this fails as an
            // AssertionError.
            return f.get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the command with this label on the current screen. */
    void press(String label) {
        Displayable d = screen();
        Command c = command(d, label);
        // The listener runs on the calling thread. Screens it sets may appear later, hence the
        // waits after each press.
        listener(d).commandAction(c, d);
    }

    /** Picks an entry of the current list and sends the list's select command. */
    void select(String entry) {
        List list = (List) screen();
        int i = entries().indexOf(entry);
        if (i < 0) {
            throw new AssertionError("no entry '" + entry + "' in " + entries());
        }
        list.setSelectedIndex(i, true);
        // Sends the list's implicit select command, as if an entry were chosen.
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    java.util.List<String> entries() {
        List list = (List) screen();
        java.util.List<String> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }

    /** The text of the current form's items, one line each (label and text). */
    String text() {
        Displayable d = screen();
        if (d instanceof TextBox) {
            return ((TextBox) d).getString();
        }
        StringBuilder b = new StringBuilder();
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            // Label and text are joined without a separator, e.g. "Headlines per listing: " +
            // "25". Every item ends with a newline, images included.
            if (item.getLabel() != null) {
                b.append(item.getLabel());
            }
            if (item instanceof StringItem) {
                b.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                b.append(((TextField) item).getString());
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Types into the text field at this index of the current form. */
    void type(int index, String text) {
        ((TextField) ((Form) screen()).get(index)).setString(text);
    }

    /** Sets one choice of the choice group at this index of the current form. */
    void choose(int index, int choice, boolean selected) {
        ((ChoiceGroup) ((Form) screen()).get(index)).setSelectedIndex(choice, selected);
    }

    /** Presses an item command (its own or its default one) on the first item of the current form that passes the test. */
    void pressItem(Predicate<Item> which, String label) {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (which.test(item)) {
                try {
                    // Copies the vector so that adding the default command leaves the item's own
                    // list unchanged. The default may be null; such entries are skipped.
                    Vector<Object> all = new Vector<>((Vector<?>) itemField(item, "commands"));
                    all.add(itemField(item, "defaultCommand"));
                    for (Object c : all) {
                        if (c != null && label.equals(((Command) c).getLabel())) {
                            ((ItemCommandListener) itemField(item, "commandListener")).commandAction((Command) c, item);
                            return;
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                // Only the first matching item is tried; later items with the same text are never
                // reached.
                throw new AssertionError("no item command '" + label + "' on " + item);
            }
        }
        throw new AssertionError("no such item on " + describe(f));
    }

    /** The link (or text) item with this text, for pressItem. */
    static Predicate<Item> text(String text) {
        // Needs exact text equality, not a substring.
        return i -> i instanceof StringItem && text.equals(((StringItem) i).getText());
    }

    private static Object itemField(Item item, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = Item.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    static Command command(Displayable d, String label) {
        for (Object o : commands(d)) {
            Command c = (Command) o;
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + describe(d));
    }

    static Vector<?> commands(Displayable d) {
        return (Vector<?>) call(d, "getCommands");
    }

    static CommandListener listener(Displayable d) {
        return (CommandListener) call(d, "getCommandListener");
    }

    private static Object call(Displayable d, String name) {
        try {
            // These are declared methods of Displayable, so they are reached by reflection.
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String describe(Displayable d) {
        if (d == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder(d.getClass().getSimpleName() + " '" + d.getTitle() + "' [");
        for (Object o : commands(d)) {
            b.append(((Command) o).getLabel()).append(' ');
        }
        return b.append(']').toString();
    }
}
