/*
 * Keeps one record per named MIDP RecordStore. loadRecord and saveRecord read and write record 1,
 * recordExists opens a store without creating it, and deleteRecord removes the whole store. Each
 * method closes any store it opened and turns failures into null, 0, false or no effect.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {

  public String storeName;
  public short shortValue;
  public byte byteValue;
  public byte[] byteData;
  public short[] shortData;
  public byte[] bytes;

  public RecordStoreUtil(Object obj) {
  }

  public RecordStoreUtil() {
  }

  public static byte[] loadRecord(String name, int id) {
    if (name == null) return null;
    RecordStore stor = null;
    try {
      stor = RecordStore.openRecordStore(name, false);
      // Only record 1 is ever read; the id argument is ignored. An empty store is closed and
      // returns null.
      if (stor.getNumRecords() <= 0) {
        stor.closeRecordStore();
        return null;
      }
      byte[] rec = new byte[stor.getRecordSize(1)];
      stor.getRecord(1, rec, 0);
      stor.closeRecordStore();
      return rec;
    } catch (Exception e) {
      if (stor != null) {
        try {
          stor.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      return null;
    }
  }

  public static int saveRecord(String name, int id, byte[] data) {
    if (name == null || data == null) return 0;
    RecordStore stor = null;
    try {
      // Opening with create set to true makes the store on its first save. An empty store gets
      // addRecord, whose returned record id is the result; a filled store has record 1
      // overwritten, and the result is 1.
      stor = RecordStore.openRecordStore(name, true);
      int result;
      if (stor.getNumRecords() == 0 || stor.getNumRecords() <= 0)
        result = stor.addRecord(data, 0, data.length);
      else {
        stor.setRecord(1, data, 0, data.length);
        result = 1;
      }
      stor.closeRecordStore();
      return result;
    } catch (Exception e) {
      // The store is closed here as well, so a failed write does not leave it open; 0 reports the
      // failure.
      if (stor != null) {
        try {
          stor.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      return 0;
    }

  }

  public static boolean recordExists(String id) {
    try {
      RecordStore stor = RecordStore.openRecordStore(id, false);
      stor.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void deleteRecord(String id) {
    if (id == null) return;
    try {
      RecordStore.deleteRecordStore(id);
    } catch (Exception e) {
    }
  }

}
