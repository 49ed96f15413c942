/*
 * Stand-in for the phone's WMA message connection for sms:// and mms:// (sending only).
 * Connector.open takes sms://<phone> and mms://<phone or e-mail> and, as WMA does, refuses any
 * other address with IllegalArgumentException. An sms connection makes text messages, an mms
 * connection multipart ones. send() writes the message to the outbox: a folder <number>-sms or
 * <number>-mms (000001, 000002, ... in the order sent) in the folder named by the system property
 * picorss.outbox (default stubs/outbox), holding message.properties and, for an MMS, the bytes of
 * each part as part-<n>.bin.
 */
package stubs.messaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

class MessagingConnection implements MessageConnection {
    private final String protocol;
    private final String url;

    MessagingConnection(String url) {
        protocol = url.startsWith("mms:") ? "mms" : "sms";
        check(protocol, url);
        this.url = url;
    }

    /** IllegalArgumentException unless url is sms://<phone> or mms://<phone or e-mail>. */
    static void check(String protocol, String url) {
        String email = "mms".equals(protocol) ? "|[^@\\s]+@[^@\\s]+" : "";
        if (!url.matches(protocol + "://(\\+?[0-9]+" + email + ")"))
            throw new IllegalArgumentException("not a valid " + protocol + " address: " + url);
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        Message m;
        if ("sms".equals(protocol) && TEXT_MESSAGE.equals(type))
            m = new SmsTextMessage();
        else if ("mms".equals(protocol) && MULTIPART_MESSAGE.equals(type))
            m = new MmsMessage();
        else
            throw new IllegalArgumentException("an " + protocol + " connection has no message type " + type);
        if (address != null)
            m.setAddress(address);
        return m;
    }

    public int numberOfSegments(Message msg) {
        // This is always 1, whatever the length, while WMA counts the segments the message needs.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this connection only sends");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this connection only sends");
    }

    public void send(Message msg) throws IOException {
        Properties p = new Properties();
        List<byte[]> files = new ArrayList<byte[]>();
        p.setProperty("protocol", protocol);
        if (msg instanceof SmsTextMessage)
            ((SmsTextMessage)msg).record(p);
        else
            ((MmsMessage)msg).record(p, files);
        save(protocol, p, files);
        // A phone takes a moment to send. MicroEmulator queues Display.setCurrent(Displayable) but
        // shows an Alert at once, so an instant send could show the result alert before the
        // app's queued progress screen, which would then cover it.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sending still works after close here, while WMA throws IOException on a closed connection.
     */
    public void close() {
    }

    private static synchronized void save(String protocol, Properties p, List<byte[]> files)
            throws IOException {
        File outbox = new File(System.getProperty("picorss.outbox", "stubs/outbox"));
        outbox.mkdirs();
        int last = 0;
        String[] names = outbox.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].matches("[0-9]+-.*"))
                last = Math.max(last, Integer.parseInt(names[i].substring(0, names[i].indexOf('-'))));
        }
        File dir = new File(outbox, String.format("%06d-%s", last + 1, protocol));
        dir.mkdir();
        try (OutputStream out = new FileOutputStream(new File(dir, "message.properties"))) {
            p.store(out, "Sent through the phone stand-in stubs.messaging");
        }
        for (int i = 0; i < files.size(); i++) {
            try (OutputStream out = new FileOutputStream(new File(dir, "part-" + (i + 1) + ".bin"))) {
                out.write(files.get(i));
            }
        }
    }
}
