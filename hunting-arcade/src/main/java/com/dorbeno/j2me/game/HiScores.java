package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * High-score tables, one per weapon, each a list of names and scores, highest first. Saved to and
 * loaded from record 1 of the "hiscore" store by GameApp.
 */
final class HiScores {
  /** Set when a table changed; GameApp.autoSave rewrites the store only then. */
  public static boolean dirty = false;

  private String[][] names;
  private int[][] scores;

  public HiScores(int tables) {
    names = new String[tables][0];
    scores = new int[tables][0];
  }

  /** Fills the first count tables with the default names and the matching row of scores. */
  public final void reset(int count, String[] defaultNames, int[][] defaultScores) {
    for (int t = 0; t < count; t++) {
      names[t] = new String[defaultNames.length];
      scores[t] = new int[defaultNames.length];
      for (int i = 0; i < defaultNames.length; i++) {
        names[t][i] = defaultNames[i];
        scores[t][i] = defaultScores[t][i];
      }
    }
    dirty = true;
  }

  public final int getCount(int table) {
    return scores[table].length;
  }

  public final int getScore(int table, int rank) {
    return scores[table][rank];
  }

  public final String getName(int table, int rank) {
    return names[table][rank];
  }

  /** The first rank the score beats, or -1 when it beats none. */
  public final int rankOf(int table, int score) {
    for (int i = 0; i < scores[table].length; i++) {
      if (score > scores[table][i])
        return i;
    }
    return -1;
  }

  /** Puts the score in at its rank; the lowest entry drops out. */
  public final void insertScore(int table, int score, String name) {
    int rank = rankOf(table, score);
    if (rank == -1)
      return;
    for (int i = scores[table].length - 1; i > rank; i--) {
      scores[table][i] = scores[table][i - 1];
      names[table][i] = names[table][i - 1];
    }
    scores[table][rank] = score;
    names[table][rank] = name;
    dirty = true;
  }

  public final void write(DataOutputStream out) throws IOException {
    out.writeInt(scores.length);
    for (int t = 0; t < scores.length; t++) {
      out.writeInt(scores[t].length);
      for (int i = 0; i < scores[t].length; i++) {
        out.writeInt(scores[t][i]);
        out.writeUTF(names[t][i]);
      }
    }
  }

  public final void read(DataInputStream in) throws IOException {
    int tables = in.readInt();
    for (int t = 0; t < tables && t < scores.length; t++) {
      int count = in.readInt();
      scores[t] = new int[count];
      names[t] = new String[count];
      for (int i = 0; i < count; i++) {
        scores[t][i] = in.readInt();
        names[t][i] = in.readUTF();
      }
    }
    dirty = false;
  }
}
