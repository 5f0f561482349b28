/*
 * Keeps score entries, each a value with a label, in a Vector per group. Entries are kept in order
 * from highest value to lowest when a new score is added. The table can be written to a data
 * stream and read back. The static dirty flag is set by every change and cleared after a read.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class RankingTable {

	/**
	 * Starts with one group holding a single entry of value 0.
	 */
	public RankingTable(int count) {
		groupCount = 1;
		groups = new Vector[groupCount];
		for (int i = 0; i < groupCount; i++) {
			groups[i] = new Vector();
			for (int j = 0; j <= 0; j++) {
				ScoreEntry entry = new ScoreEntry(this, 0);
				groups[i].addElement(entry);
			}
		}
		dirty = true;
	}

	/**
	 * Replaces group 0 with one entry per label, paired with values[0][j]. values[0] must be at
	 * least as long as labels.
	 */
	public final void setItems(int group, String[] labels, int[][] values) {
		for (int i = 0; i <= 0; i++) {
			groups[i].removeAllElements();
			for (int j = 0; j < labels.length; j++) {
				int value = values[i][j];
				ScoreEntry entry = new ScoreEntry(this, value);
				entry.label = labels[j];
				groups[i].addElement(entry);
			}
		}
		dirty = true;
	}

	public final int getCount(int group) {
		return groups[group].size();
	}

	public final int getValue(int group, int index) {
		return ((ScoreEntry)groups[group].elementAt(index)).value;
	}

	public final String getLabel(int group, int index) {
		return ((ScoreEntry)groups[0].elementAt(index)).label;
	}

	/**
	 * Returns the first position in group 0 whose value is below score, or -1 if there is none.
	 * Example: with 50, 30, 10, a score of 35 gives 1.
	 */
	public final int findIndex(int group, int score) {
		for (int i = 0; i < getCount(0); i++) {
			if (score > getValue(0, i)) return i;
		}
		return -1;
	}

	/**
	 * The starting value is returned unchanged if group 0 is empty.
	 */
	public final int getMinValue(int group) {
		int minScore = 0x3b9ac9ff;
		for (int j = 0; j < getCount(0); j++) {
			if (minScore > getValue(0, j)) minScore = getValue(0, j);
		}
		return minScore;
	}

	/**
	 * Returns -1 when group 0 is empty. On equal values the first one wins.
	 */
	public final int getMinIndex(int group) {
		int minScore = 0x3b9ac9ff;
		int minIndex = -1;
		for (int j = 0; j < getCount(0); j++) {
			if (minScore > getValue(0, j)) {
				minIndex = j;
				minScore = getValue(0, j);
			}
		}
		return minIndex;
	}

	// Replaces the last entry and re-sorts the table, highest value first.
	public final void insertSorted(int group, int value, String label) {
		if (value > getValue(0, getCount(0) - 1));
		ScoreEntry entry = (ScoreEntry)groups[0].elementAt(getCount(0) - 1);
		entry.value = value;
		entry.label = label;
		Vector vector = groups[0];
		// shell sort
		for (int inc = vector.size() / 2; inc > 0; inc /= 2) {
			for (int start = 0; start < inc; start++) {
				for (int i = start + inc; i < vector.size(); i += inc) {
					int j;
					for (j = i; j >= inc; j -= inc) {
						ScoreEntry current = (ScoreEntry)vector.elementAt(j);
						ScoreEntry previous = (ScoreEntry)vector.elementAt(j - inc);
						if (previous.value - current.value > 0) break;
						Object obj = vector.elementAt(j);
						vector.setElementAt(vector.elementAt(j - inc), j);
						vector.setElementAt(obj, j - inc);
					}
				}
			}
		}
		dirty = true;
	}

	/**
	 * Writes the group count, then for each group its entry count followed by each value and
	 * label. A null label is written as a zero length, which readUTF reads back as an empty
	 * string.
	 */
	public final void write(DataOutputStream dataoutputstream) {
		try {
			dataoutputstream.writeInt(groupCount);
			for (int i = 0; i < groupCount; i++) {
				int j;
				dataoutputstream.writeInt(j = getCount(i));
				for (int k = 0; k < j; k++) {
					ScoreEntry entry;
					dataoutputstream.writeInt((entry = (ScoreEntry)groups[i].elementAt(k)).value);
					if (entry.label != null) dataoutputstream.writeUTF(entry.label);
					else dataoutputstream.writeShort(0);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new RuntimeException(exception.toString());
		}
	}

	/**
	 * Expects the layout that write produces and fills the existing group Vectors. Clearing dirty
	 * marks the table as matching what was stored.
	 */
	protected final void read(DataInputStream datainputstream) throws IOException {
		groupCount = datainputstream.readInt();
		for (int i = 0; i < groupCount; i++) {
			int j = datainputstream.readInt();
			groups[i].removeAllElements();
			for (int k = 0; k < j; k++) {
				int l = datainputstream.readInt();
				ScoreEntry entry = new ScoreEntry(this, l);
				entry.label = datainputstream.readUTF();
				groups[i].addElement(entry);
			}
		}
		dirty = false;
	}

	public static boolean dirty;
	private Vector[] groups;
	private static int groupCount = 0;
}
