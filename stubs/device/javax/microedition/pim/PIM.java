/*
 * Stand-in for the phone's JSR 75 PIM entry point (javax.microedition.pim.PIM), which
 * MicroEmulator lacks. Only the contact list, opened read-only, is offered; its contacts come
 * from a text file (see stubs.pim.TextContactList).
 */
package javax.microedition.pim;

import stubs.pim.TextContactList;

public class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /**
     * Opens the phone book. Each call reads the file afresh, so changes to it show on the next
     * open.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            // JSR 75 gives PIMException for valid list types it lacks.
            throw new IllegalArgumentException("only CONTACT_LIST is offered: " + pimListType);
        }
        if (mode != READ_ONLY) {
            throw new IllegalArgumentException("only READ_ONLY is offered: " + mode);
        }
        return TextContactList.open();
    }
}
