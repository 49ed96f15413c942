/*
 * Stand-in for the phone's text SMS (WMA TextMessage). Text that fits the GSM 7-bit alphabet takes
 * 160 characters in one segment and 153 in each concatenated one (the escaped characters count
 * twice); any other text is sent as UCS-2, 70 characters in one segment and 67 in each
 * concatenated one.
 */
package stubs.messaging;

import javax.wireless.messaging.TextMessage;

class SmsTextMessage extends SmsMessage implements TextMessage {
    // GSM 03.38 default alphabet, in table order (without the escape code 0x1B)
    private static final String GSM_BASIC =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    // Characters of the extension table, each sent as escape + code
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

    private String text;

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    int segments() {
        String s = text == null ? "" : text;
        int septets = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (GSM_BASIC.indexOf(c) != -1)
                septets++;
            else if (GSM_EXTENSION.indexOf(c) != -1)
                septets += 2;
            else
                return segments(s.length(), 70, 67);
        }
        return segments(septets, 160, 153);
    }

    void record(Outbox out) {
        out.put("type", "text");
        out.put("address", getAddress());
        out.put("text", text == null ? "" : text);
    }
}
