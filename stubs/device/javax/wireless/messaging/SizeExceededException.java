/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) SizeExceededException, which the app catches around
 * building an MMS. This phone sets no size limit, so nothing throws it.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
