/*
 * Light handle to one record in the "PicoRSSp" store. The constructor keeps only the id and a
 * 64-byte name, and load fetches the full bytes on demand.
 */
package com.weldatec.PicoRSS;

import javax.microedition.rms.RecordStore;

final class StoredRecord {
    protected int recordId;
    protected String name;
    protected byte[] data;

    public StoredRecord(
        int recordId,
        byte[] data
    ) {
        this.recordId = recordId;
        byte[] b = new byte[64];
        // The name starts at offset 1, after a leading byte, so data must be at least 65 bytes
        // long.
        System.arraycopy(data, 1, b, 0, 64);
        // All 64 bytes are decoded with the platform default encoding, so any padding becomes part
        // of name.
        name = new String(b);
        this.data = null;
    }

    public final void load() {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore("PicoRSSp", false);
            // If opening or reading fails, data keeps its earlier value, which is null if it was
            // never loaded.
            data = r.getRecord(
                recordId);
        }
        catch (Exception e) {
        }
        finally {
            if (r != null) {
                try {
                    r.closeRecordStore();
                }
                catch (Exception e) {
                }
            }
        }
    }
}
