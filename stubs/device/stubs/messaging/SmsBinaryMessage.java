/*
 * Stand-in for the phone's binary SMS (WMA BinaryMessage): 140 bytes in one segment, 133 in each
 * concatenated one. The payload is written to the outbox as the file data.bin.
 */
package stubs.messaging;

import javax.wireless.messaging.BinaryMessage;

class SmsBinaryMessage extends SmsMessage implements BinaryMessage {
    private byte[] data;

    public byte[] getPayloadData() {
        return data;
    }

    public void setPayloadData(byte[] data) {
        this.data = data;
    }

    int segments() {
        return segments(data == null ? 0 : data.length, 140, 133);
    }

    void record(Outbox out) {
        byte[] bytes = data == null ? new byte[0] : data;
        out.put("type", "binary");
        out.put("address", getAddress());
        out.put("length", bytes.length);
        out.put("file", "data.bin");
        out.attach("data.bin", bytes);
    }
}
