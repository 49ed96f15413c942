/*
 * Stand-in for the phone's WMA message connection for sms:// and mms:// (client mode only).
 * Connector.open accepts sms://<phone> and mms://<phone or e-mail> and refuses anything else with
 * IllegalArgumentException. An sms connection makes text and binary messages, an mms connection
 * multipart ones; each new message is addressed to the connection's address. send() checks the
 * message (IllegalArgumentException when it is incomplete, of the wrong kind or too long) and
 * writes it to the outbox (see Outbox). A text or binary SMS may use picorss.sms.maxsegments
 * segments (system property, default 10).
 */
package stubs.messaging;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessagingConnection implements MessageConnection {
    // MessageConnection.MULTIPART_MESSAGE of WMA 2.0
    static final String MULTIPART = "multipart";

    private final String protocol;
    private final String url;
    private boolean closed;

    private MessagingConnection(String protocol, String url) {
        this.protocol = protocol;
        this.url = url;
    }

    /** Opens a client connection to url, the way Connector.open does on the phone. */
    public static MessagingConnection open(String url) {
        int i = url == null ? -1 : url.indexOf("://");
        String protocol = i > 0 ? url.substring(0, i) : "";
        if (!("sms".equals(protocol) || "mms".equals(protocol)) || !Addresses.isValid(protocol, url))
            throw new IllegalArgumentException("not a valid message address: " + url);
        return new MessagingConnection(protocol, url);
    }

    static int maxSegments() {
        return Integer.getInteger("picorss.sms.maxsegments", 10).intValue();
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        Message m;
        if ("sms".equals(protocol) && TEXT_MESSAGE.equals(type))
            m = new SmsTextMessage();
        else if ("sms".equals(protocol) && BINARY_MESSAGE.equals(type))
            m = new SmsBinaryMessage();
        else if ("mms".equals(protocol) && MULTIPART.equals(type))
            m = new MmsMessage();
        else
            throw new IllegalArgumentException("an " + protocol + " connection has no message type " + type);
        if (address != null)
            m.setAddress(address);
        return m;
    }

    /** Segments the message needs, or 0 if this connection cannot send it. */
    public int numberOfSegments(Message msg) {
        if ("sms".equals(protocol) && msg instanceof SmsMessage) {
            int n = ((SmsMessage)msg).segments();
            return n <= maxSegments() ? n : 0;
        }
        if ("mms".equals(protocol) && msg instanceof MmsMessage)
            return ((MmsMessage)msg).size() <= MmsMessage.maxSize() ? 1 : 0;
        return 0;
    }

    public void send(Message msg) throws IOException {
        if (msg == null)
            throw new NullPointerException("msg");
        if (closed)
            throw new IOException("the connection is closed");
        Outbox out = new Outbox();
        out.put("protocol", protocol);
        if ("sms".equals(protocol) && msg instanceof SmsMessage) {
            SmsMessage sms = (SmsMessage)msg;
            if (sms.getAddress() == null)
                throw new IllegalArgumentException("the message has no address");
            int segments = numberOfSegments(msg);
            if (segments == 0)
                throw new IllegalArgumentException("the message needs more than " + maxSegments() + " segments");
            sms.record(out);
            out.put("segments", segments);
        }
        else if ("mms".equals(protocol) && msg instanceof MmsMessage) {
            String problem = ((MmsMessage)msg).incomplete();
            if (problem != null)
                throw new IllegalArgumentException(problem);
            ((MmsMessage)msg).record(out);
        }
        else {
            throw new IllegalArgumentException("an " + protocol + " connection cannot send " + msg.getClass().getName());
        }
        Date now = new Date();
        out.put("sent", now.getTime());
        out.save(protocol);
        if (msg instanceof SmsMessage)
            ((SmsMessage)msg).setTimestamp(now);
        else
            ((MmsMessage)msg).setTimestamp(now);
    }

    public Message receive() throws IOException {
        throw new IOException("a client connection (" + url + ") cannot receive");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if (closed)
            throw new IOException("the connection is closed");
        if (listener != null)
            throw new IOException("a client connection (" + url + ") cannot receive");
    }

    public void close() {
        closed = true;
    }
}
