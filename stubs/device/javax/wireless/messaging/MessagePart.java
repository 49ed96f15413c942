/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) MessagePart: one part of an MMS, read whole from a
 * stream, with its content type, content id and content location (the character encoding is
 * taken but not kept). The getters are the ones the stand-in connection uses to write the outbox.
 */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;

    public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation,
            String enc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) != -1;)
            out.write(buf, 0, n);
        // There is no size check here, while WMA 2.0 throws SizeExceededException for oversized
        // content.
        this.content = out.toByteArray();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
    }

    public byte[] getContent() {
        return content;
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
}
