/*
 * Opens the phone's contact list read-only and turns each contact into a String[3] of name, e-mail
 * and phone, filling only the fields asked for. It keeps a triple only when at least one value is
 * present. readName prefers the formatted name and otherwise joins the given and family parts of
 * the structured name. readString reads the first value of a field, but only when the list
 * supports that field. Any exception stops reading and returns the triples gathered so far, and
 * the list is closed in every case.
 */
package com.weldatec.parser;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone's contact list through the JSR 75 PIM API.
 */
class PimContactReader extends FeedParser {

    public Vector readContacts(boolean names, boolean emails, boolean phones) {
        Vector result = new Vector();
        ContactList list = null;
        try {
            list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration items = list.items();
            while (items.hasMoreElements()) {
                Contact contact = (Contact)items.nextElement();
                String[] data = new String[3];
                if (names) {
                    data[0] = readName(list, contact);
                }
                if (emails) {
                    data[1] = readString(list, contact, Contact.EMAIL);
                }
                if (phones) {
                    data[2] = readString(list, contact, Contact.TEL);
                }
                // A contact with none of the requested fields present is dropped, so asking for no
                // fields at all gives an empty Vector.
                if (data[0] != null || data[1] != null || data[2] != null) {
                    result.addElement(data);
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            if (list != null) {
                // Closing errors are swallowed so they cannot replace the result already built.
                try { list.close(); } catch (Exception e) { }
            }
        }
        return result;
    }

    private static String readString(ContactList list, Contact contact, int field) {
        if (list.isSupportedField(field) && contact.countValues(field) > 0) {
            return contact.getString(field, 0);
        }
        return null;
    }

    private static String readName(ContactList list, Contact contact) {
        String name = readString(list, contact, Contact.FORMATTED_NAME);
        if (name == null && list.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME) > 0) {
            String[] parts = contact.getStringArray(Contact.NAME, 0);
            StringBuffer buf = new StringBuffer();
            // Given name comes first, then family name. A part that is null or beyond the array is
            // skipped, so a family-only name gets no leading space, and an empty result leaves the
            // name null.
            int[] order = { Contact.NAME_GIVEN, Contact.NAME_FAMILY };
            for (int i = 0; i < order.length; i++) {
                if (order[i] < parts.length && parts[order[i]] != null) {
                    if (buf.length() > 0) {
                        buf.append(' ');
                    }
                    buf.append(parts[order[i]]);
                }
            }
            if (buf.length() > 0) {
                name = buf.toString();
            }
        }
        return name;
    }
}
