package com.weldatec.parser;

import java.util.Vector;

/**
 * Base class for reading the phone's contact list. The implementation is loaded by name on
 * JSR 75 PIM platforms.
 */
public abstract class FeedParser {
    /**
     * Set only by a successful getInstance; stays null while loading fails.
     */
    private static FeedParser instance = null;

    /**
     * Reads the contact list.
     * @param names read each contact's name
     * @param emails read each contact's e-mail address
     * @param phones read each contact's phone number
     * @return Vector of String[3] (name, e-mail, phone); a field not read, or missing, is null
     */
    public abstract Vector readContacts(boolean names, boolean emails, boolean phones);

    /**
     * Returns/constructs the singleton instance. If no JSR 75 PIM package exists, a
     * ClassNotFoundException is thrown.
     */
    public static FeedParser getInstance() throws ClassNotFoundException {
        if (FeedParser.instance == null) {
            try {
                // Probes the PIM API before anything that depends on it is loaded.
                Class.forName("javax.microedition.pim.PIM");
                // Loaded by name so this class still links on devices without JSR 75.
                FeedParser.instance = (FeedParser)Class.forName("com.weldatec.parser.PimContactReader").newInstance();
            }
            catch (Throwable t) {
                throw new ClassNotFoundException("No JSR75 PIM");
            }
        }
        return FeedParser.instance;
    }
}
