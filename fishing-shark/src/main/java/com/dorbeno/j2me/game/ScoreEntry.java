package com.dorbeno.j2me.game;

/** One row of a score list: the score and the name entered for it. */
final class ScoreEntry
{
	/** Score value. */
	public int score;

	/** Name entered for the score, null until one is set. */
	public String name;

	/** Class constructor. */
	public ScoreEntry(HiscoreTable table, int score)
	{
		this.score = score;
	}
}
