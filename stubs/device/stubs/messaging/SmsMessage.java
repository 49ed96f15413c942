/*
 * Stand-in for the phone's messaging stack: what text and binary SMS messages share (the sms://
 * address and the time of sending).
 */
package stubs.messaging;

import java.util.Date;

import javax.wireless.messaging.Message;

abstract class SmsMessage implements Message {
    private String address;
    private Date timestamp;

    public String getAddress() {
        return address;
    }

    /** IllegalArgumentException for anything but sms://<phone>; null clears the address. */
    public void setAddress(String address) {
        if (address != null && !Addresses.isValid("sms", address))
            throw new IllegalArgumentException("not a valid SMS address: " + address);
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    void setTimestamp(Date when) {
        timestamp = when;
    }

    /** Number of SMS segments this message needs. */
    abstract int segments();

    /** Writes the type and payload into an outbox record. */
    abstract void record(Outbox out);

    /** Segments needed for n units when one segment holds single units, or concatenated ones each. */
    static int segments(int n, int single, int concatenated) {
        if (n <= single)
            return 1;
        return (n + concatenated - 1) / concatenated;
    }
}
