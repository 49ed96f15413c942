package com.weldatec.PicoRSS;

import java.util.Vector;

final class ContactImportTask implements Runnable {

    private final PicoRSS owner;

    ContactImportTask(PicoRSS owner) { this.owner = owner; }

    /**
     * Imports contacts as entries and reports how many were added; contacts that addContact rejects
     * are not counted.
     */
    public final void run() {

        int addCount = 0;

        Vector contacts = null;

        if ((contacts = PicoRSS.contactReader.readContacts(true, true, true)) != null) {
            int size = contacts.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String[] data = (String[])contacts.elementAt(i);
                    data[0] =
                        PicoRSS.stripParens(owner, data[0]);

                    // Each contact array holds name, email and phone in that order.
                    if (PicoRSS.addContact(owner, new FeedEntry(-1, data[0], data[1], data[2]))) {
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
