/*
 * Stand-in for the phone's JSR 75 PIM list (javax.microedition.pim.PIMList): the members the
 * app calls on its contact list.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    /** The list's items, in the list's order; PIMException once the list is closed. */
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    /** PIMException if the list is already closed. */
    void close() throws PIMException;
}
