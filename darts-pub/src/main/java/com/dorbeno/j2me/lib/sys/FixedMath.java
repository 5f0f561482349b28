/*
 * Does 16.16 fixed-point arithmetic, where 65536 stands for 1.0. Multiply and divide widen to long
 * before shifting. sinLookup and tanLookup interpolate linearly between neighbouring entries of
 * two tables read from the /math.bin resource, so loadTables must run before either lookup because
 * both tables start null. parseFixed turns decimal text into the same format and also builds the
 * scaleFactor that tanLookup uses.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath {

    private static int[] sinTable = null;
    private static int[] cosTable = null;
    private static final int scaleFactor = parseFixed("85.33333");

    /**
     * Reads a short count and that many ints for sinTable, then two shorts whose sum sizes
     * cosTable; an IOException is swallowed, leaving the tables as far as they were read.
     */
    public static final void loadTables() {
        InputStream is = Application.currentApplication.getClass().getResourceAsStream("/math.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            short size = dis.readShort();
            sinTable = new int[size];
            for (int i = 0; i < size; i++) {
                sinTable[i] = dis.readInt();
            }
            short size1 = dis.readShort();
            short size2 = dis.readShort();
            cosTable = new int[size1 + size2];
            for (int i = 0; i < size1 + size2; i++) {
                cosTable[i] = dis.readInt();
            }
        } catch (IOException e) {
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Example: mul(131072, 196608), that is 2.0 times 3.0, gives 393216, or 6.0; the long product
     * keeps the value from overflowing before the shift.
     */
    public static final int mul(int a, int b) {
        return (int) (((long) a * (long) b) >> 16);
    }

    /**
     * When the signs differ it multiplies with the first operand negated and negates the result,
     * so the shift truncates the magnitude instead of rounding the negative result down.
     */
    public static final int mulSigned(int a, int b) {
        if (((a ^ b) & 0x80000000) != 0) {
            return -mul(-a, b);
        }
        return mul(a, b);
    }

    /**
     * A zero divisor throws ArithmeticException. Example: divide(8533333, 100000) gives 5592405,
     * which is 85.33333 in 16.16.
     */
    public static final int divide(int a, int b) {
        return (int) ((((long) a << 16) / (long) b));
    }

    public static final int abs(int a) {
        return (a < 0) ? -a : a;
    }

    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final short maxShort(short a, short b) {
        return (a > b) ? a : b;
    }

    public static final int clamp(int a, int min, int max) {
        return a < min ? min : (a > max ? max : a);
    }

    /**
     * The integer part of a, masked to 0..255, picks the entry, and the 16-bit fraction weights it
     * against the next one, so the table needs an entry at index 256.
     */
    public static final int sinLookup(int a) {
        int idx = (a >> 16) & 0xff;
        int idx_frac = a & 0xffff;
        return mulSigned(sinTable[idx], 65536 - idx_frac) + mulSigned(sinTable[idx + 1], idx_frac);

    }

    public static final int tanLookup(int a) {
        boolean neg = false;
        if (a < 0) {
            neg = true;
            a = -a;
        }

        int angle;
        int table_offset = 0;
        // Inputs below 0.75 are scaled by 85.333 to table positions 0..64, and larger ones use (a
        // - 0.75) * 768 within the entries from offset 65.
        if (a < 49152)    //  a < 3 * 2^14
        {
            angle = mul(a, scaleFactor);
        } else {
            angle = (a - 49152) * 768;
            table_offset = 65;
        }

        int result;
        // Positions from 192.0 upward return 64.0 directly; for example a = 1.0 gives (65536 -
        // 49152) * 768 = 12582912, exactly this cap.
        if (angle >= 12582912) //   angle >= 3 * 2^22
        {
            //   2^22
            result = 4194304;
        } else {
            int idx = (angle >= 0) ? (angle >> 16) : -(-angle >> 16);
            int idx_frac = angle & 0xffff;

            result = mulSigned(cosTable[table_offset + idx], 65536 - idx_frac) + mulSigned(cosTable[table_offset + idx + 1], idx_frac);
        }
        if (neg) {
            return -result;
        } else {
            return result;
        }

    }

    /**
     * Builds the root bit by bit: lmv holds n minus result squared, and a step is added when
     * step*(2*result+step), the growth of that square, still fits. Example: n = 262144 (4.0)
     * rejects step 4.0, accepts 2.0 and returns 131072. Zero or negative n returns 0.
     */
    public static final int sqrt(final int n) {
        int step = (n > 65536) ? n : 65536;

        int lmv = n, result = 0;

        do {
            long t = ((long) step * (long) ((result << 1) + step)) >> 16;
            if (t <= lmv) {
                lmv -= t;
                result += step;
            }
        } while ((step >>= 1) != 0);

        return result;
    }

    /**
     * Digits build up in r, and mult gains a factor of ten per digit after the point; '-' anywhere
     * makes the result negative and other characters are skipped. '85.33333' gives r 8533333 and
     * mult 100000, while text with no fractional digits leaves mult at 0 or 1.
     */
    public static final int parseFixed(String floatstr) {

        long r = 0;
        int mult = 0;

        boolean neg = false;
        for (int i = 0; i < floatstr.length(); i++) {
            char c = floatstr.charAt(i);
            if (c == '.') {
                mult = 1;
            } else if (c == '-') {
                neg = true;
            } else if (c >= '0' && c <= '9') {
                r = r * 10;
                mult = mult * 10;
                r = r + (long) (c - '0');
            }

        }
        if (neg) {
            r = -r;
        }
        if (mult > 1) {
            return FixedMath.divide((int) r, mult);
        }
        // Negative values are shifted as their magnitude and then negated.
        return ((((int) r)) < 0) ? -(-((int) r) << 16) : ((int) r) << 16;
    }


}
