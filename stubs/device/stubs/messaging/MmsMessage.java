/*
 * Stand-in for the phone's MMS (WMA 2.0 MultipartMessage): "to", "cc" and "bcc" recipients
 * (mms://<phone> or mms://<e-mail>), X-Mms-* headers, a subject, a start content id and parts in the
 * order added. The whole message may hold picorss.mms.maxsize bytes of part content (system
 * property, default 300 KB); more gives SizeExceededException.
 */
package stubs.messaging;

import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

public class MmsMessage implements MultipartMessage {
    private final Vector to = new Vector();
    private final Vector cc = new Vector();
    private final Vector bcc = new Vector();
    private final Vector headerNames = new Vector();
    private final Vector headerValues = new Vector();
    private final Vector parts = new Vector();
    private String subject;
    private String startContentId;
    private int size;
    private Date timestamp;

    /** Largest total of part bytes one MMS may carry. */
    public static int maxSize() {
        return Integer.getInteger("picorss.mms.maxsize", 300 * 1024).intValue();
    }

    /** The first "to" recipient, or null. */
    public String getAddress() {
        return to.isEmpty() ? null : (String)to.firstElement();
    }

    /** Adds a "to" recipient, like addAddress("to", address). */
    public void setAddress(String address) {
        addAddress("to", address);
    }

    public Date getTimestamp() {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    void setTimestamp(Date when) {
        timestamp = when;
    }

    public boolean addAddress(String type, String address) {
        Vector list = list(type);
        if (list == null)
            throw new IllegalArgumentException("cannot add a recipient of type " + type);
        if (!Addresses.isValid("mms", address))
            throw new IllegalArgumentException("not a valid MMS address: " + address);
        if (list.contains(address))
            return false;
        list.addElement(address);
        return true;
    }

    public String[] getAddresses(String type) {
        if ("from".equalsIgnoreCase(type))
            return null; // only received messages have a sender
        Vector list = list(type);
        if (list == null)
            throw new IllegalArgumentException("unknown address type: " + type);
        if (list.isEmpty())
            return null;
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    private Vector list(String type) {
        if ("to".equalsIgnoreCase(type))
            return to;
        if ("cc".equalsIgnoreCase(type))
            return cc;
        if ("bcc".equalsIgnoreCase(type))
            return bcc;
        return null;
    }

    /**
     * Takes X-Mms-* header fields; X-Mms-Priority must be high, normal or low and
     * X-Mms-Delivery-Time a number. A null value removes the field.
     */
    public void setHeader(String headerField, String headerValue) {
        if (headerField == null || headerField.length() <= 6
                || !headerField.regionMatches(true, 0, "X-Mms-", 0, 6))
            throw new IllegalArgumentException("unknown header field: " + headerField);
        if (headerValue != null && headerField.equalsIgnoreCase("X-Mms-Priority")
                && !headerValue.equalsIgnoreCase("high") && !headerValue.equalsIgnoreCase("normal")
                && !headerValue.equalsIgnoreCase("low"))
            throw new IllegalArgumentException("bad X-Mms-Priority: " + headerValue);
        if (headerValue != null && headerField.equalsIgnoreCase("X-Mms-Delivery-Time")) {
            try {
                Long.parseLong(headerValue);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad X-Mms-Delivery-Time: " + headerValue);
            }
        }
        int i = 0;
        while (i < headerNames.size() && !((String)headerNames.elementAt(i)).equalsIgnoreCase(headerField))
            i++;
        if (i < headerNames.size()) {
            headerNames.removeElementAt(i);
            headerValues.removeElementAt(i);
        }
        if (headerValue != null) {
            headerNames.insertElementAt(headerField, i);
            headerValues.insertElementAt(headerValue, i);
        }
    }

    public void addMessagePart(MessagePart part) throws SizeExceededException {
        if (part == null)
            throw new NullPointerException("part");
        if (findPart(part.getContentID()) != null)
            throw new IllegalArgumentException("content id already used: " + part.getContentID());
        if (size + part.getLength() > maxSize())
            throw new SizeExceededException("the message would be larger than " + maxSize() + " bytes");
        parts.addElement(part);
        size += part.getLength();
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** IllegalArgumentException unless contentId is the id of a part already added. */
    public void setStartContentId(String contentId) {
        if (contentId != null && findPart(contentId) == null)
            throw new IllegalArgumentException("no part has content id " + contentId);
        startContentId = contentId;
    }

    private MessagePart findPart(String contentId) {
        for (int i = 0; i < parts.size(); i++) {
            MessagePart p = (MessagePart)parts.elementAt(i);
            if (p.getContentID().equals(contentId))
                return p;
        }
        return null;
    }

    int size() {
        return size;
    }

    /** Why this message cannot be sent, or null if it can. */
    String incomplete() {
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
            return "the message has no recipient";
        if (parts.isEmpty())
            return "the message has no parts";
        return null;
    }

    /** Writes recipients, subject, headers and parts (each part's bytes as part-N.bin). */
    void record(Outbox out) {
        out.put("type", "multipart");
        out.put("to", join(to));
        out.put("cc", join(cc));
        out.put("bcc", join(bcc));
        out.put("subject", subject);
        out.put("startContentId", startContentId);
        out.put("headers", join(headerNames));
        for (int i = 0; i < headerNames.size(); i++)
            out.put("header." + headerNames.elementAt(i), (String)headerValues.elementAt(i));
        out.put("part.count", parts.size());
        for (int i = 0; i < parts.size(); i++) {
            MessagePart p = (MessagePart)parts.elementAt(i);
            String key = "part." + (i + 1) + ".";
            String file = "part-" + (i + 1) + ".bin";
            out.put(key + "contentType", p.getMIMEType());
            out.put(key + "contentId", p.getContentID());
            out.put(key + "contentLocation", p.getContentLocation());
            out.put(key + "encoding", p.getEncoding());
            out.put(key + "length", p.getLength());
            out.put(key + "file", file);
            out.attach(file, p.getContent());
        }
    }

    private static String join(Vector v) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            if (i > 0)
                sb.append(',');
            sb.append(v.elementAt(i));
        }
        return sb.toString();
    }
}
