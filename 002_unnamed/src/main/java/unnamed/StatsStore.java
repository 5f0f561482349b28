/*
 * Keeps twelve count and rating pairs, restores built-in defaults with reset, and writes or reads
 * them as interleaved ints in a fixed order; setEntry saves the game at once after each change.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StatsStore
{

    public StatsStore()
    {
        counts = new int[12];
        ratings = new int[12];
        reset();
    }

    /**
     * Counts start at their limits and ratings come from CityMapScreen.locationOrder as 3 rows of
     * 4: entry 6 takes row 1, column 2.
     */
    public final void reset()
    {
        for(int i = 0; i < 12; i++)
        {
            counts[i] = limits[i];
            ratings[i] = CityMapScreen.locationOrder[i / 4][i % 4];
        }

    }

    /**
     * Returns the index while its count is within its limit, otherwise 0.
     */
    public final int capIndex(int index)
    {
        return counts[index] <= limits[index] ? index : 0;
    }

    public final int getCount(int path)
    {
        return counts[path];
    }

    /**
     * True only for a non-negative target above the current count.
     */
    public final boolean canUpgrade(int path, int target)
    {
        if(counts[path] < target && target >= 0)
            return true;
        return false;
    }

    public final void setEntry(int path, int count, int rating)
    {
        counts[path] = count;
        ratings[path] = rating;
        GameApp.save();
    }

    /**
     * Writes 24 ints, 96 bytes; errors are printed and swallowed, possibly leaving a partial
     * record.
     */
    public final void save(DataOutputStream w)
    {
        try
        {
            for(int i = 0; i < counts.length; i++)
            {
                w.writeInt(counts[i]);
                w.writeInt(ratings[i]);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads in save's order; an IOException restores all defaults before being rethrown, so partly
     * read values are not kept.
     */
    public final void load(DataInputStream r)
            throws IOException
    {
        try
        {
            for(int i = 0; i < counts.length; i++)
            {
                counts[i] = r.readInt();
                ratings[i] = r.readInt();
            }

        }
        catch(IOException e)
        {
            e.printStackTrace();
            reset();
            throw e;
        }
    }

    private int[] counts;
    private int[] ratings;
    private static final int[] limits = {
        0, 5, 10, 15, 20, 25, 30, 30, 25, 30, 
        30, 35
    };

}
