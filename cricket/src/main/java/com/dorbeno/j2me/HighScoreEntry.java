package com.dorbeno.j2me;

/**
 * One row of a score table: a score and a name. Written from its callers (HiScoreTableQM,
 * GameData); the higher score sorts first.
 */
public final class HighScoreEntry
{
	public int score;
	public String name = "";
	
	public HighScoreEntry(int score)
	{
		this.score = score;
	}
	
	/** Below zero when this entry ranks above the other. */
	public final int compareTo(HighScoreEntry other)
	{
		return other.score - score;
	}
}
