package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * High-score tables, each a list of ScoreEntry kept highest first. Written from its callers
 * (GameApp, ChallengeScreen, MainMenuScreen); no part holds it.
 */
final class Hiscores {
	/** Set by every change; GameApp rewrites the "hiscore" store only when it is set. */
	public static boolean changed = false;

	private Vector[] tables;
	/** The number of entries a table keeps, set by setDefaults. */
	private int size = 5;

	/** count: the number of tables. */
	public Hiscores(int count) {
		tables = new Vector[count];
		for (int t = 0; t < count; t++)
			tables[t] = new Vector();
	}

	/** Fills the first count tables, table t holding names[i] with scores[t][i]. */
	public final void setDefaults(int count, String[] names, int[][] scores) {
		size = names.length;
		for (int t = 0; t < count; t++) {
			tables[t].removeAllElements();
			for (int i = 0; i < names.length && i < scores[t].length; i++)
				insert(t, scores[t][i], names[i]);
		}
		changed = true;
	}

	public final int entryCount(int table) {
		return tables[table].size();
	}

	public final String nameAt(int table, int index) {
		return entry(table, index).name;
	}

	public final int scoreAt(int table, int index) {
		return entry(table, index).rank;
	}

	/** The place (0 first) the score would take, or entryCount when it beats no entry. */
	public final int rankOf(int table, int score) {
		int i = 0;
		while (i < entryCount(table) && score <= scoreAt(table, i))
			i++;
		return i;
	}

	public final boolean isHighScore(int table, int score) {
		return rankOf(table, score) < size || entryCount(table) < size;
	}

	public final void addScore(int table, int score, String name) {
		if (!isHighScore(table, score))
			return;
		insert(table, score, name);
		changed = true;
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeInt(tables.length);
		for (int t = 0; t < tables.length; t++) {
			out.writeInt(entryCount(t));
			for (int i = 0; i < entryCount(t); i++) {
				out.writeInt(scoreAt(t, i));
				out.writeUTF(nameAt(t, i));
			}
		}
		changed = false;
	}

	public final void load(DataInputStream in) throws IOException {
		int count = in.readInt();
		Vector[] loaded = new Vector[Math.max(count, tables.length)];
		for (int t = 0; t < loaded.length; t++) {
			loaded[t] = new Vector();
			int entries = t < count ? in.readInt() : 0;
			for (int i = 0; i < entries; i++) {
				ScoreEntry entry = new ScoreEntry(this, in.readInt());
				entry.name = in.readUTF();
				loaded[t].addElement(entry);
			}
		}
		tables = loaded;
		changed = false;
	}

	private ScoreEntry entry(int table, int index) {
		return (ScoreEntry)tables[table].elementAt(index);
	}

	// Puts the score in its place and drops what falls off the end of the table.
	private void insert(int table, int score, String name) {
		ScoreEntry entry = new ScoreEntry(this, score);
		entry.name = name;
		tables[table].insertElementAt(entry, rankOf(table, score));
		if (tables[table].size() > size)
			tables[table].setSize(size);
	}
}
