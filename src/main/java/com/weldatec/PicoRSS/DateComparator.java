package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * Orders records by timestamp, newest first.
 */
final class DateComparator implements RecordComparator {

    /**
     * Standard compare for FeedEntry date sorting, newest first
     */
    public final int compare(
        byte[] rec1,
        byte[] rec2
    ) {
        DataInputStream is1 =
            new DataInputStream(new ByteArrayInputStream(rec1));

        DataInputStream is2 =
            new DataInputStream(new ByteArrayInputStream(rec2));

        long i1;
        long i2;

        try {
            // The layout matches FeedEntry: three UTF strings and an int, then the long timestamp;
            // a record that cannot be read counts as 0.
            is1.readUTF();
            is1.readUTF();
            is1.readUTF();
            is1.readInt();
            i1 = is1.readLong();
        }
        catch (Exception e) {
            i1 = 0;
        }
        try {
            is2.readUTF();
            is2.readUTF();
            is2.readUTF();
            is2.readInt();
            i2 = is2.readLong();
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
