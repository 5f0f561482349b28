/*
 * Keeps thirteen value/rank pairs, starting from a fixed table of maximum values with ranks
 * cycling 4, 0, 1, 2, 3. Callers can test a candidate with canIncrease before storing it with
 * setEntry, which also calls GameApp.saveHiScores. save and load stream the pairs interleaved as
 * value then rank for each index, so a stream written by save is read back in the same order by
 * load.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HiScoreTable {

	private static final int[] maxValues = { 0, 5, 10, 15, 20, 25, 30, 30, 25,
			30, 30, 35, 40 };

	private int[] currentValues;
	private int[] ranks;

	public HiScoreTable() {
		this.currentValues = new int[13];
		this.ranks = new int[13];
		this.reset();
	}

	/**
	 * Index 0 gets rank (0 + 4) % 5 = 4, index 1 gets rank 0, and the pattern repeats every five
	 * entries.
	 */
	public final void reset() {
		for (int i = 0; i < 13; i++) {
			this.currentValues[i] = maxValues[i];
			this.ranks[i] = (i + 4) % 5;
		}
	}

	/**
	 * Returns 0 when the stored value is above that index's table maximum, otherwise returns the
	 * index unchanged.
	 */
	public final int clampIndex(int index) {
		if (this.currentValues[index] > maxValues[index]) {
			return 0;
		}
		return index;
	}

	public final int getRank(int index) {
		return this.ranks[index];
	}

	public final int getValue(int index) {
		return this.currentValues[index];
	}

	/**
	 * True only when value is non-negative and strictly above the stored value, so an equal value
	 * returns false.
	 */
	public final boolean canIncrease(int index, int value) {
		if (this.currentValues[index] < value && value >= 0) {
			return true;
		}
		return false;
	}

	public final void setEntry(int index, int score, int rank) {
		this.currentValues[index] = score;
		this.ranks[index] = rank;
		GameApp.saveHiScores();
	}

	public final void save(DataOutputStream stream) {
		try {
			for (int i = 0; i < this.currentValues.length; i++) {
				stream.writeInt(this.currentValues[i]);
				stream.writeInt(this.ranks[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Errors are caught and printed, so a short stream leaves the pairs already read replaced and
	 * the rest unchanged.
	 */
	public final void load(DataInputStream stream) throws IOException {
		try {
			for (int i = 0; i < this.currentValues.length; i++) {
				this.currentValues[i] = stream.readInt();
				this.ranks[i] = stream.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
