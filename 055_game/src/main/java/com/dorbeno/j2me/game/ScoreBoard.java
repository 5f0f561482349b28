/*
 * Keeps one score table per mode, each a Vector of ScoreEntry that the constructor fills with five
 * zero scores. findRank tests a score against a table, and addEntry overwrites the table's last
 * entry and resorts it. save and load move all tables through a data stream in one shared layout.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class ScoreBoard {

	/**
	 * Static, so it is shared by every board; each change sets it and only load clears it.
	 */
	public static boolean dirty = false;

	private static int numModes = 0;
	
	private Vector[] modes = null;

	public ScoreBoard(int i) {
		numModes = 3;
		modes = new Vector[numModes];

		for (int m = 0; m < numModes; m++) {
			modes[m] = new Vector();
			for (int s = 0; s < 5; s++) {
				ScoreEntry se = new ScoreEntry(this, 0);
				modes[m].addElement(se);
			}
		}
		
		dirty = true;
	}

	public final void setEntries(int count, String[] names, int[][] scores) {
		for (int mode = 0; mode < 3; mode++) {
			modes[mode].removeAllElements();
			for (int slot = 0; slot < names.length; slot++) {
				int score = scores[mode][slot];
				ScoreEntry entry = new ScoreEntry(this, score);
				entry.name = names[slot];
				modes[mode].addElement(entry);
			}
		}
		
		dirty = true;
	}

	public final int slotSize(int mode) {
		return modes[mode].size();
	}

	public final int getScore(int mode, int slot) {
		return ((ScoreEntry) modes[mode].elementAt(slot)).score;
	}

	public final String getName(int mode, int slot) {
		return ((ScoreEntry) modes[mode].elementAt(slot)).name;
	}

	/**
	 * Returns the first slot with a strictly lower score, so ties rank below existing entries:
	 * against 50, 30, 10, 0, 0 a score of 30 gets slot 2 and a score of 0 gets -1.
	 */
	public final int findRank(int mode, int score) {
		for (int i = 0; i < slotSize(mode); i++) {
			if (score > getScore(mode, i)) {
				return i;
			}
		}
		return -1;
	}

	public final void addEntry(int mode, int score, String name) {
		if (score > getScore(mode, slotSize(mode) - 1)) {

		}

		// the new entry replaces the last one, then the list is shell-sorted
		((ScoreEntry) modes[mode].elementAt(slotSize(mode) - 1)).score = score;
		((ScoreEntry) modes[mode].elementAt(slotSize(mode) - 1)).name = name;

		Vector vector = modes[mode];
		int len = vector.size();

		// Gaps halve from len / 2 (2, then 1, for five entries); the inner walk stops once the
		// earlier score is strictly higher, which leaves the table in descending score order.
		for (int i = len / 2; i > 0; i /= 2) {
			for (int j = 0; j < i; j++) {
				for (int k = j + i; k < len; k += i) {
					for (int l = k; l >= i; l -= i) {
						if (((ScoreEntry) vector.elementAt(l - i)).score - ((ScoreEntry) vector.elementAt(l)).score > 0) {
							break;
						}
						Object tmp = vector.elementAt(l - i);
						vector.setElementAt(vector.elementAt(l), l - i);
						vector.setElementAt(tmp, l);
					}
				}
			}
		}
		dirty = true;
	}

	public final void save(DataOutputStream dos) {
		try {
			dos.writeInt(numModes);

			for (int i = 0; i < numModes; i++) {
				int sz = slotSize(i);
				dos.writeInt(sz);
				for (int k = 0; k < sz; k++) {
					ScoreEntry en = (ScoreEntry) modes[i].elementAt(k);
					dos.writeInt(en.score);
					// A null name still writes a zero short, so every record keeps a name field
					// for load's readUTF.
					if (en.name != null) {
						dos.writeUTF(en.name);
					} else {
						dos.writeShort(0);
					}
				}
			}

		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
	}

	/**
	 * The stream must follow save's layout, and its mode count must not exceed what the
	 * constructor built, because each existing modes[i] is refilled rather than allocated.
	 */
	protected final void load(DataInputStream dis) throws IOException {
		numModes = dis.readInt();
		for (int i = 0; i < numModes; i++) {
			int sz = dis.readInt();
			modes[i].removeAllElements();
			for (int k = 0; k < sz; k++) {
				int score = dis.readInt();
				ScoreEntry en = new ScoreEntry(this, score);
				en.name = dis.readUTF();
				modes[i].addElement(en);
			}
		}
		dirty = false;
	}
}
