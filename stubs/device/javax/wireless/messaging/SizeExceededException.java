/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) SizeExceededException: thrown when an MMS part, or the
 * whole MMS, is larger than the phone accepts.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
