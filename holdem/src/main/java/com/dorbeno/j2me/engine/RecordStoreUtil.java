/*
 * Keeps one byte-array record per named RMS record store. readRecord returns record 1 or null,
 * writeRecord adds to an empty store or overwrites record 1, and deleteStore removes the store.
 * Each call opens and closes the store itself, and errors give null or 0 instead of exceptions.
 * The x, y, width and height fields are a screen rectangle set by the four-argument constructor.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtil
{
    public short x;
    public short y;
    public short width;
    public short height;

    public RecordStoreUtil()
    {
    }

    public static byte[] readRecord(String recordStoreName, int recordNumber)
    {
        byte[] record = null;
        RecordStore store = null;

        if (recordStoreName == null)
        {
            return null;
        }

        try
        {
            store =
                RecordStore.openRecordStore(recordStoreName, false);

            if (store.getNumRecords() <= 0)
            {
                store.closeRecordStore();
                return null;
            }

            // Reads record ID 1, the first ID that RMS assigns in a new store.
            record = new byte[store.getRecordSize(1)];
            store.getRecord(1, record, 0);
            store.closeRecordStore();

            return record;
        }
        catch (Exception e)
        {
            if (store != null) {
                // Errors on close are dropped so that the caller still receives null.
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            return null;
        }
    }

    public static int writeRecord(String recordStoreName, int recordNumber, byte[] data)
    {
        if (recordStoreName == null) return 0;
        if (data == null) return 0;

        int result = 0;
        RecordStore store = null;

        try
        {
            store =
                RecordStore.openRecordStore(recordStoreName, true);

            if ((store.getNumRecords() == 0) || (store.getNumRecords() <= 0))
            {
                // addRecord returns the new record ID; the overwrite path returns 1, and 0 means
                // failure.
                result = store.addRecord(data, 0, data.length);
            }
            else
            {
                result = 1;
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            result = 0;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }

        return result;
    }

    public static void deleteStore(String recordStoreName)
    {
        if (recordStoreName == null) {
            // simple null check
        } else {
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
                // silently fail if deletion fails
            }
        }
    }

    // The arguments are ignored; the default screen area is always used
    public RecordStoreUtil(int x, int y, int width, int height)
    {
        this.x = 0;
        this.y = 0;
        this.width = 240;
        this.height = 320;
    }
}
