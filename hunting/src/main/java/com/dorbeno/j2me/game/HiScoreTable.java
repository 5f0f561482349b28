package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * High-score tables, one per weapon, each a list of names and scores, highest first. Saved to and
 * loaded from the "hiscore" record store by GameApp.
 */
final class HiScoreTable {
    /** Set when a table changed since it was last saved or loaded */
    public static boolean modified = false;

    private String[][] names;
    private int[][] scores;

    public HiScoreTable(int tableCount) {
        names = new String[tableCount][0];
        scores = new int[tableCount][0];
    }

    /** Fills the first tableCount tables with the given names and the matching row of values */
    public final void setDefaults(int tableCount, String[] defaultNames, int[][] defaultScores) {
        for (int t = 0; t < tableCount; t++) {
            names[t] = new String[defaultNames.length];
            scores[t] = new int[defaultNames.length];
            for (int i = 0; i < defaultNames.length; i++) {
                names[t][i] = defaultNames[i];
                scores[t][i] = defaultScores[t][i];
            }
        }
        modified = true;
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

    /** The first rank the score beats, or -1 when it beats none (ties do not beat an entry) */
    public final int getRank(int table, int score) {
        for (int i = 0; i < scores[table].length; i++) {
            if (score > scores[table][i]) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the score in at its rank; the lowest entry drops out */
    public final void insert(int table, int score, String name) {
        int rank = getRank(table, score);
        if (rank == -1) {
            return;
        }
        for (int i = scores[table].length - 1; i > rank; i--) {
            scores[table][i] = scores[table][i - 1];
            names[table][i] = names[table][i - 1];
        }
        scores[table][rank] = score;
        names[table][rank] = name;
        modified = true;
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(scores.length);
        for (int t = 0; t < scores.length; t++) {
            out.writeInt(scores[t].length);
            for (int i = 0; i < scores[t].length; i++) {
                out.writeInt(scores[t][i]);
                out.writeUTF(names[t][i]);
            }
        }
        modified = false;
    }

    public final void load(DataInputStream in) throws IOException {
        int tableCount = in.readInt();
        for (int t = 0; t < tableCount && t < scores.length; t++) {
            int count = in.readInt();
            scores[t] = new int[count];
            names[t] = new String[count];
            for (int i = 0; i < count; i++) {
                scores[t][i] = in.readInt();
                names[t][i] = in.readUTF();
            }
        }
        modified = false;
    }
}
