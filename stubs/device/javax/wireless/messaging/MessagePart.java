/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) MessagePart: one part of an MMS (bytes, content type,
 * content id, optional location and character encoding), read from a stream. Only the stream
 * constructor PicoRSS calls, plus the getters the stand-in connection uses to write the outbox.
 */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import stubs.messaging.MmsMessage;

public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    /**
     * Reads the whole stream. IllegalArgumentException for a missing type or id, an id or location
     * that is not plain ASCII, or an encoding name this phone does not know; SizeExceededException
     * when the content is larger than an MMS may be.
     */
    public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation,
            String enc) throws IOException, SizeExceededException {
        if (mimeType == null || mimeType.length() == 0)
            throw new IllegalArgumentException("mimeType is missing");
        if (contentId == null || contentId.length() == 0)
            throw new IllegalArgumentException("contentId is missing");
        checkAscii("contentId", contentId);
        checkAscii("contentLocation", contentLocation);
        if (enc != null && !knownCharset(enc))
            throw new IllegalArgumentException("unknown encoding: " + enc);
        if (is == null)
            throw new NullPointerException("is");
        int limit = MmsMessage.maxSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (out.size() > limit)
                throw new SizeExceededException("part is larger than " + limit + " bytes");
        }
        this.content = out.toByteArray();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public byte[] getContent() {
        return (byte[])content.clone();
    }

    public int getLength() {
        return content.length;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }

    private static void checkAscii(String what, String s) {
        if (s == null)
            return;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e)
                throw new IllegalArgumentException(what + " is not plain US-ASCII: " + s);
        }
    }

    private static boolean knownCharset(String name) {
        try {
            return Charset.isSupported(name);
        }
        catch (IllegalArgumentException e) {
            // IllegalCharsetNameException is one of these
            return false;
        }
    }
}
