package com.dorbeno.j2me.lib.util;

/**
 * One row of a score table; the table argument is not stored and name is left unset.
 */
final class ScoreEntry {
   public ScoreEntry(HiScoreTable sl, int score) {
      this.score = score;
   }
   public int score;
   public String name;
}
