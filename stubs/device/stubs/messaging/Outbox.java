/*
 * Stand-in for the phone's messaging stack: the "network" is a folder. Each sent message becomes
 * one folder <number>-sms or <number>-mms (numbers counting up from 000001) in the folder named by
 * the system property picorss.outbox (default stubs/outbox, relative to the working directory).
 * It holds message.properties (java.util.Properties format) and any payload files. The folder is
 * written under a hidden name and renamed when complete, so a reader never sees half a message.
 */
package stubs.messaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

final class Outbox {
    private final StringBuffer text = new StringBuffer();
    private final Vector fileNames = new Vector();
    private final Vector fileData = new Vector();

    static File directory() {
        return new File(System.getProperty("picorss.outbox", "stubs/outbox"));
    }

    /** Adds key=value to message.properties; a null value is left out. */
    void put(String key, String value) {
        if (value == null)
            return;
        escape(key, true);
        text.append('=');
        escape(value, false);
        text.append('\n');
    }

    void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /** Adds a payload file next to message.properties. */
    void attach(String name, byte[] data) {
        fileNames.addElement(name);
        fileData.addElement(data);
    }

    /** Writes the message folder and returns it. */
    File save(String protocol) throws IOException {
        synchronized (Outbox.class) {
            File dir = directory();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("cannot create outbox folder " + dir.getAbsolutePath());
            String name = String.format("%06d-%s", Integer.valueOf(nextNumber(dir)), protocol);
            File partial = new File(dir, "." + name + ".partial");
            File[] old = partial.listFiles();
            for (int i = 0; old != null && i < old.length; i++)
                old[i].delete();
            if (!partial.isDirectory() && !partial.mkdir())
                throw new IOException("cannot create " + partial.getAbsolutePath());
            write(new File(partial, "message.properties"),
                    ("# Sent through the phone stand-in stubs.messaging\n" + text).getBytes("US-ASCII"));
            for (int i = 0; i < fileNames.size(); i++)
                write(new File(partial, (String)fileNames.elementAt(i)), (byte[])fileData.elementAt(i));
            File done = new File(dir, name);
            if (!partial.renameTo(done))
                throw new IOException("cannot rename " + partial.getAbsolutePath() + " to " + name);
            return done;
        }
    }

    private static int nextNumber(File dir) {
        int max = 0;
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            int dash = names[i].indexOf('-');
            if (dash > 0) {
                try {
                    max = Math.max(max, Integer.parseInt(names[i].substring(0, dash)));
                }
                catch (NumberFormatException e) {
                    // not one of ours
                }
            }
        }
        return max + 1;
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        }
        finally {
            out.close();
        }
    }

    // Escapes as java.util.Properties.load expects, keeping the file plain ASCII.
    private void escape(String s, boolean key) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': text.append("\\\\"); break;
            case '\n': text.append("\\n"); break;
            case '\r': text.append("\\r"); break;
            case '\t': text.append("\\t"); break;
            case '\f': text.append("\\f"); break;
            case '=': case ':': case '#': case '!':
                text.append('\\').append(c);
                break;
            case ' ':
                text.append(key || i == 0 ? "\\ " : " ");
                break;
            default:
                if (c < 0x20 || c > 0x7e) {
                    String hex = Integer.toHexString(c);
                    text.append("\\u");
                    for (int k = hex.length(); k < 4; k++)
                        text.append('0');
                    text.append(hex);
                }
                else {
                    text.append(c);
                }
            }
        }
    }
}
