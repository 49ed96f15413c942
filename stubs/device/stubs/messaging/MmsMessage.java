/*
 * Stand-in for the phone's MMS (WMA 2.0 MultipartMessage): "to" recipients (mms://<phone> or
 * mms://<e-mail>, the only kind the app adds), X-Mms-* headers, a subject, a start content id and
 * the parts in the order added. Written to the outbox as the keys to, subject, startContentId,
 * headers (the header names), header.<name>, part.count and part.<n>.contentType / contentId /
 * contentLocation, with each part's bytes in part-<n>.bin.
 */
package stubs.messaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

class MmsMessage implements MultipartMessage {
    private final List<String> to = new ArrayList<String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<MessagePart> parts = new ArrayList<MessagePart>();
    private String subject;
    private String startContentId;

    public String getAddress() {
        return to.isEmpty() ? null : to.get(0);
    }

    public void setAddress(String address) {
        addAddress("to", address);
    }

    public Date getTimestamp() {
        return null;
    }

    /**
     * Only "to" is accepted here; WMA 2.0 also takes "cc" and "bcc".
     */
    public boolean addAddress(String type, String address) {
        if (!"to".equals(type))
            throw new IllegalArgumentException("only \"to\" recipients here, not " + type);
        MessagingConnection.check("mms", address);
        to.add(address);
        return true;
    }

    public String[] getAddresses(String type) {
        return "to".equals(type) && !to.isEmpty() ? to.toArray(new String[to.size()]) : null;
    }

    /**
     * Any header name is stored, where WMA 2.0 rejects unknown ones with IllegalArgumentException.
     */
    public void setHeader(String headerField, String headerValue) {
        headers.put(headerField, headerValue);
    }

    public void addMessagePart(MessagePart part) {
        parts.add(part);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setStartContentId(String contentId) {
        startContentId = contentId;
    }

    void record(Properties p, List<byte[]> files) {
        p.setProperty("to", String.join(",", to));
        if (subject != null)
            p.setProperty("subject", subject);
        if (startContentId != null)
            p.setProperty("startContentId", startContentId);
        p.setProperty("headers", String.join(",", headers.keySet()));
        for (Map.Entry<String, String> h : headers.entrySet())
            p.setProperty("header." + h.getKey(), h.getValue());
        p.setProperty("part.count", String.valueOf(parts.size()));
        for (int i = 0; i < parts.size(); i++) {
            MessagePart part = parts.get(i);
            String key = "part." + (i + 1) + ".";
            p.setProperty(key + "contentType", part.getMIMEType());
            p.setProperty(key + "contentId", part.getContentID());
            if (part.getContentLocation() != null)
                p.setProperty(key + "contentLocation", part.getContentLocation());
            files.add(part.getContent());
        }
    }
}
