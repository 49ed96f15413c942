/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) MultipartMessage: an MMS with recipients, headers, a
 * subject and parts. Only the members PicoRSS's MMS sender calls; the implementation is
 * stubs.messaging.MmsMessage.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    /** Adds a recipient of the given type ("to", "cc" or "bcc"); false if it was already there. */
    boolean addAddress(String type, String address);

    /** The recipients of the given type, or null if there are none. */
    String[] getAddresses(String type);

    void setHeader(String headerField, String headerValue);

    void addMessagePart(MessagePart part) throws SizeExceededException;

    void setSubject(String subject);

    void setStartContentId(String contentId);
}
