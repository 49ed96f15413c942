/*
 * Stand-in for the phone's JSR 75 checked exception (javax.microedition.pim.PIMException),
 * thrown when the phone book cannot be opened or is used after it was closed.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
