/*
 * Holds one ranking entry's score and name; the constructor sets only score.
 */
package com.dorbeno.j2me.game;

final class HiscoreEntry
{
	public int score;
	public String name;
	
	public HiscoreEntry(RankingTable rt, int score)
	{
		this.score = score;
	}
}
