/*
 * Round-trips the settings record. Each byte, int, long, boolean or String field of
 * PicoRSS.settings gets a distinct value by reflection, saveSettings writes it, and a new PicoRSS
 * re-reads settings in its constructor. The test then compares field by field and checks the four
 * static SMS and MMS counters, which are saved with the record too.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** The settings record "PicoRSSs": written by saveSettings, read by the constructor. */
public class RecordTest {

    /** Every field of the record that saveSettings writes comes back through the constructor. */
    @Test
    public void theConstructorReadsBackWhatSaveSettingsWrote() throws Exception {
        // Nothing listens at this URL; the property only has to be present for start.
        Phone.start("PicoRSS-Server-URL: http://127.0.0.1:9/Pico/");
        FeedSettings written = PicoRSS.settings;
        // n makes each value distinct: if a byte and then an int came first, they would get 1 and
        // 102.
        int n = 1;
        for (Field f : FeedSettings.class.getDeclaredFields()) {
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == byte.class) f.setByte(written, (byte) (n++));
            else if (t == int.class) f.setInt(written, 100 + n++);
            else if (t == long.class) f.setLong(written, 100000L + n++);
            else if (t == boolean.class) f.setBoolean(written, !f.getBoolean(written));
            else if (t == String.class) f.set(written, "value" + n++);
        }
        // Replaces the loop's number with the current month, 0-based as Calendar gives it.
        written.counterMonth = Calendar.getInstance().get(Calendar.MONTH);
        PicoRSS.smsSentTotal = 11;
        PicoRSS.smsSentCount = 12;
        PicoRSS.mmsSentTotal = 13;
        PicoRSS.mmsSentCount = 14;
        PicoRSS.saveSettings();

        new PicoRSS();
        FeedSettings read = PicoRSS.settings;
        // These four fields are left out of the comparison.
        java.util.List<String> notStored = Arrays.asList("gifSupported", "jpegSupported", "contentTypes", "exactMatch");
        for (Field f : FeedSettings.class.getDeclaredFields()) {
            if (!notStored.contains(f.getName())) {
                assertEquals(f.getName(), f.get(written), f.get(read));
            }
        }
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L),
                Arrays.asList(PicoRSS.smsSentTotal, PicoRSS.smsSentCount, PicoRSS.mmsSentTotal, PicoRSS.mmsSentCount));
    }
}
