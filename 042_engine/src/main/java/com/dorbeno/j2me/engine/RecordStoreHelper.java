/*
 * Static helpers that keep one byte array per named RMS record store, in record 1. readRecord
 * loads it, writeRecord overwrites it or adds it to an empty store, canOpen tests whether the
 * store exists, and deleteStore removes the whole store. Each method opens and closes the store
 * itself and reports failure as null, 0 or false rather than throwing. The instance fields and
 * constructors are not used by these static methods.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.rms.RecordStore;

public class RecordStoreHelper
{
    public String storeName;
    public short[] shortData;
    public byte[] buffer;
    public byte[] byteData;
    public short shortValue;
    public byte byteValue;

    public RecordStoreHelper(RecordSource source)
    {
    }

    public RecordStoreHelper()
    {
    }

    /**
     * Opens without creating, so a missing store throws and yields null, as does an empty store.
     * Otherwise it returns record 1 in a buffer of exactly its size, whatever recordId is.
     */
    public static byte[] readRecord(String name, int recordId)
    {
        if (name == null)
        {
            return null;
        }
        else
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore(name, false);

                // The store is closed before this early return as well.
                if (store.getNumRecords() <= 0)
                {
                    store.closeRecordStore();
                    return null;
                }

                byte[] data = new byte[store.getRecordSize(1)];
                store.getRecord(1, data, 0);
                store.closeRecordStore();
                return data;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
    }

    /**
     * write an array (data) to a record store
     */
    public static int writeRecord(String name, int recordId, byte[] data)
    {
        // Returns 1 after overwriting record 1, the id from addRecord for an empty store, and 0
        // for null arguments or any exception. On failure the store is closed where it was opened.
        if (name != null && data != null)
        {
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore(name, true);
                int result;

                if (store.getNumRecords() != 0 && store.getNumRecords() > 0)
                {
                    store.setRecord(1, data, 0, data.length);
                    result = 1;
                }
                else
                {
                    result = store.addRecord(data, 0, data.length);
                }

                store.closeRecordStore();
                return result;
            }
            catch (Exception ex)
            {
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (Exception e) {}
                }
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Opening with create set to false succeeds only if the store already exists; the store is
     * closed at once.
     */
    public static boolean canOpen(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Failures, such as a store that does not exist, are ignored.
     */
    public static void deleteStore(String name)
    {
        if (name != null)
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception ex) {}
        }
    }
}
