package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Score tables, best first: one per arcade level. dirty is set when a table changes, so the
 * "hiscore" store is only rewritten then.
 */
public class HiScoreTable
{
    public static boolean dirty = false;

    private String[][] names;
    private int[][] scores;

    public HiScoreTable(int tables)
    {
        names = new String[tables][];
        scores = new int[tables][];
    }

    public final void init(int tables, String[] defaultNames, int[][] defaultScores)
    {
        for (int t = 0; t < tables; t++)
        {
            names[t] = new String[defaultNames.length];
            scores[t] = new int[defaultNames.length];
            for (int i = 0; i < defaultNames.length; i++)
            {
                names[t][i] = defaultNames[i];
                scores[t][i] = defaultScores[t][i];
            }
        }
        dirty = false;
    }

    public final int count(int table)
    {
        return scores[table].length;
    }

    public final int getScore(int table, int place)
    {
        return scores[table][place];
    }

    public final String getName(int table, int place)
    {
        return names[table][place];
    }

    /** The place a score would take, or -1 when it does not beat the last entry. */
    public final int findPlace(int table, int score)
    {
        for (int i = 0; i < scores[table].length; i++)
        {
            if (score > scores[table][i]) return i;
        }
        return -1;
    }

    public final void insert(int table, int score, String name)
    {
        int place = findPlace(table, score);
        if (place == -1) return;
        for (int i = scores[table].length - 1; i > place; i--)
        {
            scores[table][i] = scores[table][i - 1];
            names[table][i] = names[table][i - 1];
        }
        scores[table][place] = score;
        names[table][place] = name;
        dirty = true;
    }

    public final void saveState(DataOutputStream out) throws IOException
    {
        out.writeByte(scores.length);
        for (int t = 0; t < scores.length; t++)
        {
            out.writeByte(scores[t].length);
            for (int i = 0; i < scores[t].length; i++)
            {
                out.writeUTF(names[t][i]);
                out.writeInt(scores[t][i]);
            }
        }
        dirty = false;
    }

    public final void loadState(DataInputStream in) throws IOException
    {
        int tables = in.readByte();
        for (int t = 0; t < tables; t++)
        {
            int n = in.readByte();
            names[t] = new String[n];
            scores[t] = new int[n];
            for (int i = 0; i < n; i++)
            {
                names[t][i] = in.readUTF();
                scores[t][i] = in.readInt();
            }
        }
    }
}
