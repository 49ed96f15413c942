package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * The serial form is "(label)address,extra"; records sort by sortOrder, highest first.
 */
final class FeedEntry implements RecordComparator {
    protected String label;
    protected int id = -1;
    protected String address;
    protected String extra;
    protected int sortOrder;
    protected long timestamp;

    public FeedEntry() {
        label = "";
        extra = "";
        address = "";
        sortOrder = 0;
        timestamp = 0;
    }

    public FeedEntry(
        int id,
        String label,
        String address,
        String extra
    ) {
        // The id argument is not stored, so id stays at -1.
        this.label = label;
        this.extra = extra;
        this.address = address;
        sortOrder = 0;
        timestamp = 0;
    }

    public FeedEntry(String s) {
        this();
        int index = 0;
        String trimmed;
        // null, empty or blank input leaves every field empty.
        if (
            (s != null) && 
            (s.length() != 0) &&
            ((trimmed = s.trim()) != null) &&
            (trimmed.length() != 0)
        ) {
            // An opening "(" with no matching ")" leaves both label and address empty.
            if (trimmed.charAt(0) == '(') {
                if (
                    (trimmed.length() > 1) &&
                    ((index = trimmed.indexOf(')', 1)) != -1)
                ) {
                    label = trimmed.substring(1, index);
                    address = trimmed.substring(index + 1);
                }
            }
            else {
                address = s;
            }
            if (
                (address == null) || 
                (address.length() == 0)
            ) {
            }
            else if ((index = address.indexOf(",")) != -1) {
                extra = address.substring(index + 1);
                address = address.substring(0, index);
            }
            else if ((index = address.indexOf("@")) == -1)  {
                // treat as a phone number

                extra = address;
                address = "";
            }
        }
    }

    /**
     * Inverse of the String constructor; "," is written only when both address and extra are
     * present.
     */
    public final String toSerialString() {
        String s;
        StringBuffer sb = new StringBuffer();

        if ((label != null) && (label.length() != 0)) {
            sb.append("(" + label + ")");
        }
        if ((address != null) && (address.length() != 0)) {
            sb.append(address);
        }
        if ((extra != null) && (extra.length() != 0)) {
            if ((address != null) && (address.length() != 0)) {
                sb.append(",");
            }
            sb.append(extra);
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
     * Joins whichever of label, address and extra are not empty with ", ", e.g. "Bob, 555".
     */
    public final String toDisplayLine() {
        String s;
        StringBuffer sb = new StringBuffer();

        if ((label != null) && (label.length() != 0)) {
            sb.append(label);
        }
        if ((address != null) && (address.length() != 0)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address);
        }
        if ((extra != null) && (extra.length() != 0)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(extra);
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
     * FeedEntry comparator for sorting, highest sort order first
     */
    public final int compare(
        byte[] rec1, byte[] rec2
    ) {
        DataInputStream is1 = new DataInputStream(new ByteArrayInputStream(rec1));
        DataInputStream is2 = new DataInputStream(new ByteArrayInputStream(rec2));
        int i1;
        int i2;

        // Skips three UTF strings to reach the int sort order; a record that cannot be read counts
        // as 0.
        try {
            is1.readUTF();
            is1.readUTF();
            is1.readUTF();
            i1 = is1.readInt();
        }
        catch (Exception e) {
            i1 = 0;
        }
        try {
            is2.readUTF();
            is2.readUTF();
            is2.readUTF();
            i2 = is2.readInt();
        }
        catch (Exception e) {
            i2 = 0;
        }
        if (i1 > i2) {
            return RecordComparator.PRECEDES;
        }
        else if (i1 < i2) {
            return RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }
}
