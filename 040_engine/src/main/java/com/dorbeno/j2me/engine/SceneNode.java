/*
 * Scene-graph nodes whose offsets are relative to the parent; updatePosition turns them into
 * absolute coordinates down the tree. Static helpers store one byte array per record store, always
 * in record 1, and check for or delete stores.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.rms.RecordStore;

public class SceneNode {

	public String                        name;
	public int                           offsetX;
	public int                           offsetY;
	public int                           absX;
	public int                           absY;    
	public boolean                       visible;
	public SceneNode		             parent;
	public SceneNode			         children[];
	public int                           childCount;


	/**
	 * Reads record 1 of the named store. Returns null for a null name, an empty store, or any
	 * failure, including a missing store, because the store is opened without creating it.
	 */
	public static byte[] readRecord (String rs, int id) {
	    if (rs == null) return null;
	    try {
		    RecordStore rms;
			rms = RecordStore.openRecordStore(rs, false);
		    // An empty store is closed and returns null.
		    if (rms.getNumRecords() <= 0) {
		    	rms.closeRecordStore();
		    	return null;
		    }
		    byte b[] = new byte[rms.getRecordSize(1)];
		    rms.getRecord(1, b, 0);
		    rms.closeRecordStore();
		    return b;
	    } catch (Exception e) {
	    }
	   return null;
	}

	/**
	 * Creates the store if needed. The first write adds a record and returns the ID from
	 * addRecord, and later writes replace record 1 and return 1. Returns 0 for null input or any
	 * failure, and closes the store on failure.
	 */
	public static int writeRecord (String rs, int id, byte[] b) {
    	if (rs == null) return 0;
    	if (b == null) return 0;
	    RecordStore rms = null;
	    try {
			rms = RecordStore.openRecordStore(rs, true);
		    int recordID = 1;
	    	if (rms.getNumRecords() == 0 || rms.getNumRecords() <= 0)
	    		recordID = rms.addRecord(b, 0, b.length);
	    	else
	    		rms.setRecord(1, b, 0, b.length);	      
		    rms.closeRecordStore();
		    return recordID;
	    } catch (Exception e) {
	    	if (rms != null) {
	    		try {
	    			rms.closeRecordStore();
	    		} catch (Exception e2) {
	    		}
	    	}
	    }
	   return 0;
	}

	/**
	 * The open fails when the store does not exist, and that failure becomes false.
	 */
	public static boolean recordStoreExists (String rs) {
		try {
			RecordStore rms = RecordStore.openRecordStore(rs, false);
			rms.closeRecordStore();
			return true;
		} catch (Exception e) {			
		}
		return false;
	}

	public static void deleteRecordStore(String rs) {
		if (rs != null) {
			try {
				RecordStore.deleteRecordStore(rs);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Checks only this node and its direct parent, not ancestors further up.
	 */
	public boolean isActive() {
		return (visible && (parent == null || parent.visible));
	}
	
	public SceneNode() {
		visible = true;
	}
	
	public SceneNode (String _name, int  _childCount) {
		visible = true;
		name = _name;
		childCount = _childCount;
		// The children array exists only when the count is positive; its slots start null and must
		// be filled before updatePosition walks them.
		if (_childCount > 0) {
			children = new SceneNode [_childCount];
		}
	}
	
	/**
	 * A parent at (10, 20) with a node offset of (5, 5) gives (15, 25), which is then passed to
	 * each child.
	 */
	public void updatePosition (int _parentX, int _parentY) {
		absX = _parentX + offsetX;
		absY = _parentY + offsetY;
		for (int i = 0; i < childCount; ++i) {
			children[i].updatePosition(absX, absY);
		}
	}
		
}
