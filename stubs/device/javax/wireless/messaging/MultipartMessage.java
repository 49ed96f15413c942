/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) MultipartMessage: an MMS with recipients, headers, a
 * subject and parts. Only the members the app's MMS sender calls; the implementation is
 * stubs.messaging.MmsMessage.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    boolean addAddress(String type, String address);

    String[] getAddresses(String type);

    void setHeader(String headerField, String headerValue);

    void addMessagePart(MessagePart part) throws SizeExceededException;

    void setSubject(String subject);

    void setStartContentId(String contentId);
}
