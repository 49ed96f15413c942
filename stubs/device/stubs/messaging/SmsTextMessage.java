/*
 * Stand-in for the phone's text SMS (WMA TextMessage): an sms://<phone> address and a text,
 * written to the outbox as the keys address and text.
 */
package stubs.messaging;

import java.util.Date;
import java.util.Properties;

import javax.wireless.messaging.TextMessage;

class SmsTextMessage implements TextMessage {
    private String address;
    private String text;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        MessagingConnection.check("sms", address);
        this.address = address;
    }

    public Date getTimestamp() {
        return null;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    void record(Properties p) {
        p.setProperty("address", address);
        p.setProperty("text", text);
    }
}
