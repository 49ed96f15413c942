package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * The serial form is "(name)email,phone"; records sort by useCount, highest first.
 */
final class FeedEntry implements RecordComparator {
    protected String name;
    protected int id = -1;
    protected String email;
    protected String phone;
    protected int useCount;
    protected long timestamp;

    public FeedEntry() {
        name = "";
        phone = "";
        email = "";
        useCount = 0;
        timestamp = 0;
    }

    public FeedEntry(
        int id,
        String name,
        String email,
        String phone
    ) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        useCount = 0;
        timestamp = 0;
    }

    public FeedEntry(String s) {
        this();
        int index = 0;
        String trimmed;
        if (
            (s != null) && 
            (s.length() != 0) &&
            ((trimmed = s.trim()) != null) &&
            (trimmed.length() != 0)
        ) {
            // An opening "(" with no matching ")" leaves both name and email empty.
            if (trimmed.charAt(0) == '(') {
                if (
                    (trimmed.length() > 1) &&
                    ((index = trimmed.indexOf(')', 1)) != -1)
                ) {
                    // index is the first ')' after position 0, so "(Bob)x" gives index 4, name
                    // "Bob" and email "x". A second ')' stays inside email.
                    name = trimmed.substring(1, index);
                    email = trimmed.substring(index + 1);
                }
            }
            else {
                // This takes the untrimmed s, so leading or trailing spaces stay in email, or in
                // phone once it is split below.
                email = s;
            }
            if (
                (email == null) || 
                (email.length() == 0)
            ) {
            }
            else if ((index = email.indexOf(",")) != -1) {
                phone = email.substring(index + 1);
                email = email.substring(0, index);
            }
            else if ((index = email.indexOf("@")) == -1)  {
                // treat as a phone number

                phone = email;
                // Text with neither a comma nor an '@' ends up here, moved entirely into phone.
                email = "";
            }
        }
    }

    /**
     * Inverse of the String constructor; "," is written only when both email and phone are
     * present.
     */
    public final String toSerialString() {
        // Round trip: a phone-only entry writes "555" with no comma, and the String constructor
        // reads it back as a phone because it has no '@'. A name-only entry writes "(Bob)".
        String s;
        StringBuffer sb = new StringBuffer();

        if ((name != null) && (name.length() != 0)) {
            sb.append("(" + name + ")");
        }
        if ((email != null) && (email.length() != 0)) {
            sb.append(email);
        }
        if ((phone != null) && (phone.length() != 0)) {
            if ((email != null) && (email.length() != 0)) {
                sb.append(",");
            }
            sb.append(phone);
        }
        s = sb.toString();
        if ((s != null) && (s.length() != 0)) {
        }
        else {
            s = "";
        }
        return s;
    }

    /**
     * Joins whichever of name, email and phone are not empty with ", ", e.g. "Bob, 555".
     */
    public final String toDisplayLine() {
        String s;
        StringBuffer sb = new StringBuffer();

        if ((name != null) && (name.length() != 0)) {
            sb.append(name);
        }
        if ((email != null) && (email.length() != 0)) {
            // The separator is added only after something is already in the buffer, so no row
            // starts with ", ".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(email);
        }
        if ((phone != null) && (phone.length() != 0)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(phone);
        }
        s = sb.toString();
        if ((s != null) && (s.length() != 0)) {
        }
        else {
            s = "";
        }
        return s;
    }

    /**
     * FeedEntry comparator for sorting, highest use count first
     */
    public final int compare(
        byte[] first, byte[] second
    ) {
        // Only the two byte arrays are decoded; this instance's fields play no part in the
        // ordering.
        DataInputStream firstIn = new DataInputStream(new ByteArrayInputStream(first));
        DataInputStream secondIn = new DataInputStream(new ByteArrayInputStream(second));
        int firstCount;
        int secondCount;

        // Skips three UTF strings to reach the int use count; a record that cannot be read counts
        // as 0.
        try {
            firstIn.readUTF();
            firstIn.readUTF();
            firstIn.readUTF();
            firstCount = firstIn.readInt();
        }
        catch (Exception e) {
            firstCount = 0;
        }
        try {
            secondIn.readUTF();
            secondIn.readUTF();
            secondIn.readUTF();
            secondCount = secondIn.readInt();
        }
        catch (Exception e) {
            secondCount = 0;
        }
        // The higher count PRECEDES, e.g. 7 against 3 puts the first record ahead of the second.
        if (firstCount > secondCount) {
            return RecordComparator.PRECEDES;
        }
        else if (firstCount < secondCount) {
            return RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }
}
