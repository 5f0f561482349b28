package unnamed;

/**
 * One row of a high-score table: the points and the name entered for them.
 */
final class ScoreEntry {
	public int score;
	public String name;

	public ScoreEntry(HiScoreTable table, int score) {
		this.score = score;
	}
}
