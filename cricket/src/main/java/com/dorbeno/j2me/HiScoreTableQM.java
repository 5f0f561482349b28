/*
 * Keeps a table of high score entries in a Vector, ordered by each entry's compareTo. reset fills
 * it with ten default names and scores; insert adds a new entry, sorts, drops the entry that sorts
 * last and saves through GameApp. save and load write and read each entry's score and name in
 * table order. formatScores and formatNames return newline-separated columns in that same order,
 * so the two columns line up.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * High score table.
 */
public final class HiScoreTableQM {
    public Vector entries = new Vector();

    /**
     * Default scores, paired by index with playerNames in reset.
     */
    private static final int[] scoreValues =
        new int[] { 550, 475, 400, 325, 250, 200, 150, 100, 75, 50 };

    private static final String[] playerNames =
        new String[] {
            "AAA",
            "BBB",
            "CCC",
            "DDD",
            "EEE",
            "FFF",
            "GGG",
            "HHH",
            "III",
            "JJJ"
        };

    /**
     * Shell sort whose gap halves each round down to 1; the last pass at gap 1 is a plain
     * insertion sort, so the order ends complete. For ten entries the gaps are 5, 2 and 1.
     */
    private static void shellSort(Vector vector) {
        int size = vector.size();
        int gap = size / 2;
        while (gap > 0) {
            for (int i = 0; i < gap; i++) {
                insertionPass(vector, gap, i);
            }
            gap /= 2;
        }
    }

    private static void insertionPass(Vector vector, int gap, int base) {
        int size = vector.size();
        for (int i = base; i + gap < size; i += gap) {
            // Moves the element at j back by gap places while compareTo against the earlier one is
            // 0 or less, so equal entries swap as well.
            for (int j = i + gap;
                j >= gap
                    && ((HighScoreEntry) vector.elementAt(j))
                        .compareTo(((HighScoreEntry) vector.elementAt(j - gap))) <= 0;
                j = j - gap) {
                swapElements(vector, j, j - gap);
            }
        }
    }

    private static void swapElements(Vector vector, int first, int second) {
        Object tmp = vector.elementAt(first);
        vector.setElementAt(vector.elementAt(second), first);
        vector.setElementAt(tmp, second);
    }

    public HiScoreTableQM() {
        reset();
    }

    public void reset() {
        entries.removeAllElements();

        for (int i = 0; i < 10; i++) {
            HighScoreEntry entry = new HighScoreEntry(scoreValues[i]);
            entry.name = playerNames[i];
            entries.addElement(entry);
        }
        shellSort(entries);
    }

    public String formatScores() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            HighScoreEntry entry = (HighScoreEntry) entries.elementAt(i);
            result.append(("" + entry.score + "\n"));
        }
        return result.toString();
    }

    public String formatNames() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            HighScoreEntry entry = (HighScoreEntry) entries.elementAt(i);
            result.append((entry.name + "\n"));
        }
        return result.toString();
    }

    /**
     * Returns the 1-based place the entry would take, or 0 when it does not beat the last entry;
     * it needs at least one entry, which reset provides.
     */
    public int rankOf(HighScoreEntry newEntry) {
        HighScoreEntry lastEntry =
            (HighScoreEntry) entries.elementAt(entries.size() - 1);
        if (lastEntry.compareTo(newEntry) <= 0) {
            return 0;
        }
        for (int i = 0, size = entries.size(); i < size; i++) {
            HighScoreEntry existing = (HighScoreEntry) entries.elementAt(i);

            if (existing.compareTo(newEntry) > 0) {
                return i + 1;
            }
        }
        return 0;
    }

    public void insert(HighScoreEntry entry) {
        for (int i = 0, size = entries.size(); i < size; i++) {
            HighScoreEntry existing = (HighScoreEntry) entries.elementAt(i);

            // A score and name already present are not added twice; entry.name must not be null.
            if (existing.score != entry.score || !entry.name.equals(existing.name))
                continue;
            // The same entry is already in the table.
            return;
        }
        // Appending, sorting and then removing the last element keeps the size unchanged.
        entries.addElement(entry);
        shellSort(entries);
        entries.removeElementAt(entries.size() - 1);
        GameApp.saveHiScores();
    }

    /**
     * Errors are printed and swallowed, so none reaches the caller.
     */
    public void save(DataOutputStream dos) {
        try {
            for (int i = 0; i < entries.size(); i++) {
                HighScoreEntry entry = (HighScoreEntry) entries.elementAt(i);
                dos.writeInt(entry.score);
                dos.writeUTF(entry.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load(DataInputStream dis) throws IOException {
        try {
            // Reads as many score and name pairs as the table holds, in the order save wrote them;
            // after a read error the remaining entries keep their old values, and the table is
            // sorted in either case.
            for (int i = 0; i < entries.size(); i++) {
                HighScoreEntry entry = (HighScoreEntry) entries.elementAt(i);
                entry.score = dis.readInt();
                entry.name = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        shellSort(entries);
    }
}
