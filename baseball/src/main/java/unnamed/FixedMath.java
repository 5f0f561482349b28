/*
 * Fixed-point 16.16 helpers, some over tables read from /math.bin: load must run before sin, which
 * interpolates curveTable, while sqrt and parse need no tables.
 */
package unnamed;

import game.engine.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class FixedMath
{
    public FixedMath()
    {
    }

    public static final void load()
    {
        DataInputStream r = new DataInputStream(((Object) GameMidlet.instance).getClass().getResourceAsStream("/math.bin"));
        try
        {
            int count;
            // Layout: a short count and that many ints, then two short lengths whose summed count
            // of ints fills extraTable; a read error stops filling and leaves the rest zero.
            curveTable = new int[count = r.readShort()];
            for(int idx = 0; idx < count; idx++)
                curveTable[idx] = r.readInt();

            int len1 = r.readShort();
            int len2 = r.readShort();
            extraTable = new int[len1 + len2];
            for(int idx = 0; idx < len1 + len2; idx++)
                extraTable[idx] = r.readInt();

        }
        catch(IOException e) { }
        finally
        {
            try { r.close(); } catch(IOException e) { }
        }
    }

    // Blends the two neighbouring table entries in 16.16 fixed point
    public static final int sin(int time)
    {
        // Bits 16..23 pick the entry and the low 16 bits weight the next one: time 0x18000 gives
        // the mean of entries 1 and 2. Index 255 reads entry 256, so the table needs 257 entries.
        int index = time >> 16 & 0xff;
        int subStep = time & 0xffff;
        return (((curveTable[index] ^ 65536 - subStep) & 0x8000000) != 0 ? -(int) ((long) -curveTable[index] * (65536 - subStep) >> 16) : (int) ((long) curveTable[index] * (65536 - subStep) >> 16))
                + (((curveTable[index + 1] ^ subStep) & 0x8000000) != 0 ? -(int) ((long) -curveTable[index + 1] * subStep >> 16) : (int) ((long) curveTable[index + 1] * subStep >> 16));
    }

    public static final int sqrt(int n)
    {
        int rem = n;
        int root = 0;
        // Digit-by-digit root in 16.16: each halving step is kept when (step*(2*root+step))>>16
        // fits the remainder. For 4.0 (262144) step 131072 fits exactly, giving 2.0; a negative n
        // returns 0.
        int step = n > 65536 ? n : 65536;
        do
        {
            long test;
            if((test = ((long) step * ((root << 1) + step)) >> 16) <= rem)
            {
                rem -= (int) test;
                root += step;
            }
        } while((step >>= 1) != 0);
        return root;
    }

    public static final int parse(String val)
    {
        long v = 0L;
        int div = 0;
        boolean neg = false;
        // Any '-' makes the result negative and other non-digits are ignored; after '.', div grows
        // tenfold per digit, so "-1.25" gives v=-125, div=100 and -8192000/100 = -81920.
        for(int idx = 0; idx < val.length(); idx++)
        {
            char c;
            if((c = val.charAt(idx)) == '.')
                div = 1;
            else
            if(c == '-')
                neg = true;
            else
            if(c >= '0' && c <= '9')
            {
                v *= 10L;
                div *= 10;
                v += c - 48;
            }
        }

        if(neg)
            v = -v;
        if(div > 1)
            return (int) (((long) (int) v << 16) / div);
        if((int) v < 0)
            return -(-(int) v << 16);
        else
            return (int) v << 16;
    }

    public static int[] curveTable = null;
    public static int[] extraTable = null;

}
