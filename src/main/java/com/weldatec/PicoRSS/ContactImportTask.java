package com.weldatec.PicoRSS;

import java.util.Vector;

final class ContactImportTask implements Runnable {

    private final PicoRSS owner;

    ContactImportTask(PicoRSS owner) { this.owner = owner; }

    /**
     * Imports contacts as entries and reports how many were added; contacts that addEntry rejects
     * are not counted.
     */
    public final void run() {

        int addCount = 0;

        Vector v = null;

        if ((v = PicoRSS.feedParser.readContacts(true, true, true)) != null) {
            int size = v.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String[] data = (String[])v.elementAt(i);
                    FeedEntry entry = null;
                    data[0] =
                        PicoRSS.stripParens(owner, data[0]);

                    // Each contact array holds label, address and extra in that order.
                    entry = new FeedEntry(-1, data[0], data[1], data[2]);
                    if (PicoRSS.addContact(owner, entry)) {
                        addCount++;
                    }
                }
                // re-sort the stored entries

                PicoRSS.reloadContacts(owner);
            }
        }

        PicoRSS.showAlert(
            owner,
            (byte)-89,
            (byte)1,
            "Added: " + addCount + " contacts"
        );
    }
}
