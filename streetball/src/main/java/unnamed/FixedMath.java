/*
 * Fixed-point helpers over ints with 16 fractional bits, so 65536 stands for 1.0, together with
 * sine and cosine lookup tables. loadTables must run after Application.instance is set and before
 * sin is called, because the tables stay null until then. mul, div and lerp compute through long
 * to keep the fraction bits, and parse turns decimal text into the same format.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 16.16 fixed point helpers
public final class FixedMath {
    /**
     * Null until loadTables fills it from the resource.
     */
    public static int[] sinTable;
    public static int[] cosTable;

    static {
        FixedMath.sinTable = null;
        FixedMath.cosTable = null;
        parse("85.33333");
    }

    public static final void loadTables() {
        // Resource layout: a short count and that many ints for sinTable, then two shorts whose
        // sum sizes cosTable, followed by that many ints. An IOException while reading leaves the
        // unread entries zero.
        final InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream("/math.bin");
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            FixedMath.sinTable = new int[dataInputStream.readShort()];
            for (int i = 0; i < FixedMath.sinTable.length; ++i) {
                FixedMath.sinTable[i] = dataInputStream.readInt();
            }
            final short n = dataInputStream.readShort();
            final short n2 = dataInputStream.readShort();
            FixedMath.cosTable = new int[n + n2];
            for (int j = 0; j < n + n2; ++j) {
                FixedMath.cosTable[j] = dataInputStream.readInt();
            }
        } catch (IOException ex) {
        } finally {
            try {
                resourceAsStream.close();
            } catch (IOException ex) {
            }
        }
    }

    private static int mulShift(final int n, final int n2) {
        // The product is formed in long and shifted right 16 to drop the extra fraction bits.
        return (int) (n * (long) n2 >> 16);
    }

    public static final int mul(final int n, final int n2) {
        // Opposite signs multiply the magnitudes and negate, so the result is truncated toward
        // zero: mul(-1, 1) gives 0 this way, where the plain shift of -1 would give -1.
        if (((n ^ n2) & 0x80000000) != 0x0) {
            return -mulShift(-n, n2);
        }
        return mulShift(n, n2);
    }

    public static final int div(final int n, final int n2) {
        // The numerator is widened and shifted first so 16 fraction bits survive the division;
        // div(3, 2) gives 98304, which is 1.5. A zero divisor throws ArithmeticException.
        return (int) (((long) n << 16) / n2);
    }

    public static final int abs(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    public static final int min(final int n, final int n2) {
        if (n < n2) {
            return n;
        }
        return n2;
    }

    public static final int max(final int n, final int n2) {
        if (n > n2) {
            return n;
        }
        return n2;
    }

    public static final short maxShort(final short n, final short n2) {
        if (n > n2) {
            return n;
        }
        return n2;
    }

    public static final int clamp(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }

    public static final int lerp(final int n, final int n2, final int n3) {
        // The weight n is clamped to 0..65536, so results stay between n2 and n3; n = 32768
        // returns the midpoint.
        return mul(n3 - n2, clamp(n, 0, 65536)) + n2;
    }

    // Linear interpolation between neighbouring table entries
    public static final int sin(final int n) {
        // Bits 16 to 23 pick the table entry, wrapping every 256 whole units, and the low 16 bits
        // weight the following entry, so entries up to index 256 are read.
        final int idx = n >> 16 & 0xFF;
        final int frac = n & 0xFFFF;
        return mul(FixedMath.sinTable[idx], 65536 - frac) + mul(FixedMath.sinTable[idx + 1], frac);
    }

    /**
     * Accepts a '-' anywhere, skips other characters, and counts decimal places through decimalPart. For
     * example "1.5" gives intPart=15 and decimalPart=10, and div returns 1.5 in 16.16.
     */
    public static final int parse(final String s) {
        long intPart = 0L;
        int decimalPart = 0;
        int sign = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char ch;
            if ((ch = s.charAt(i)) == '.') {
                decimalPart = 1;
            } else if (ch == '-') {
                sign = 1;
            } else if (ch >= '0' && ch <= '9') {
                intPart *= 10L;
                decimalPart *= 10;
                intPart += ch - '0';
            }
        }
        if (sign != 0) {
            intPart = -intPart;
        }
        // Only a decimal point followed by digits takes the division path; "3." leaves decimalPart
        // at 1 and is treated as the whole number 3.
        if (decimalPart > 1) {
            return div((int)intPart, decimalPart);
        }
        // Whole numbers are shifted as a magnitude and then negated, so "-3" gives -196608.
        if ((int)intPart < 0) {
            return -(-(int)intPart << 16);
        }
        return (int)intPart << 16;
    }
}
