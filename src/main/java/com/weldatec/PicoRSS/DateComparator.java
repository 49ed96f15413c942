/*
 * RMS record comparator that orders serialized entries by a long time value, newest first.
 */
package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

final class DateComparator implements RecordComparator {

    /**
     * Standard compare for FeedEntry date sorting, newest first
     */
    public final int compare(
        byte[] first,
        byte[] second
    ) {
        DataInputStream firstIn =
            new DataInputStream(new ByteArrayInputStream(first));

        DataInputStream secondIn =
            new DataInputStream(new ByteArrayInputStream(second));

        long firstTime;
        long secondTime;

        // Assumed record layout is three UTF strings, an int, then the long time. This is the same
        // prefix that FeedEntry.compare reads its int from.
        try {
            firstIn.readUTF();
            firstIn.readUTF();
            firstIn.readUTF();
            firstIn.readInt();
            firstTime = firstIn.readLong();
        }
        catch (Exception e) {
            // A record that is too short or malformed sorts as time 0, after every record with a
            // positive time.
            firstTime = 0;
        }
        try {
            secondIn.readUTF();
            secondIn.readUTF();
            secondIn.readUTF();
            secondIn.readInt();
            secondTime = secondIn.readLong();
        }
        catch (Exception e) {
            secondTime = 0;
        }
        // The larger time PRECEDES, e.g. 2000 against 1000 puts the first record ahead of the
        // second.
        if (firstTime > secondTime) {
            return RecordComparator.PRECEDES;
        }
        else if (firstTime < secondTime) {
            return RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }
}
