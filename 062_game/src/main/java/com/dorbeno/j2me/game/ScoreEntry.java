/*
 * Holds a high-score entry's rank and name; the constructor sets only the rank.
 */
package com.dorbeno.j2me.game;

final class ScoreEntry {
	public int rank;
	public String name;

	public ScoreEntry(Hiscores instance, int rank) {
		this.rank = rank;
	}
}
