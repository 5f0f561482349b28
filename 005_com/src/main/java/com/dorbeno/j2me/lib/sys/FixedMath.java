/*
 * Fixed-point helpers on 16.16 integers. loadTables reads lookup tables from /math.bin,
 * interpolate blends neighbouring main-table entries, and parseFixed converts decimal text.
 * loadTables must run after Application.instance is set and before interpolate is called.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath {
    private static int[] mainTable;
    private static int[] auxTable;

    static {
        FixedMath.mainTable = null;
        FixedMath.auxTable = null;
        parseFixed("85.33333");
    }

    /**
     * Layout: a short count, then that many ints for mainTable, then two shorts whose sum is the
     * number of ints for auxTable. A read error ends loading early, leaving any allocated entries
     * not yet read at 0.
     */
    public static final void loadTables() {
        final InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream("/math.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            FixedMath.mainTable = new int[dataInputStream.readShort()];
            for (int i = 0; i < FixedMath.mainTable.length; ++i) {
                FixedMath.mainTable[i] = dataInputStream.readInt();
            }
            final short short1 = dataInputStream.readShort();
            final short short2 = dataInputStream.readShort();
            FixedMath.auxTable = new int[short1 + short2];
            for (int j = 0; j < short1 + short2; ++j) {
                FixedMath.auxTable[j] = dataInputStream.readInt();
            }
        } catch (IOException ex) {
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
            }
        }
    }

    // linear interpolation between table entries; bits 16..23 select the entry, the low 16 bits are the fraction
    public static final int interpolate(final int n) {
        final int n2 = n >> 16 & 0xFF;
        final int n3 = n & 0xFFFF;
        // The two weights sum to 65536; for example, n = 0x38000 gives index 3 and fraction
        // 0x8000, so entries 3 and 4 each count half. The entry after the index must exist.
        final int n4 = 65536 - n3;
        int n5;
        int n6;
        if ((((n5 = FixedMath.mainTable[n2]) ^ n4) & 0x8000000) != 0x0) {
            n5 = -((int) ((long) (-n5) * n4 >> 16));
        } else {
            n5 = (int) ((long) n5 * n4 >> 16);
        }
        if ((((n6 = FixedMath.mainTable[n2 + 1]) ^ n3) & 0x8000000) != 0x0) {
            n6 = -((int) ((long) (-n6) * n3 >> 16));
        } else {
            n6 = (int) ((long) n6 * n3 >> 16);
        }
        return n5 + n6;
    }

    // parses a decimal string into 16.16 fixed point
    public static final int parseFixed(final String s) {
        long n = 0L;
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char char1;
            if ((char1 = s.charAt(i)) == '.') {
                n2 = 1;
            } else if (char1 == '-') {
                n3 = 1;
            } else if (char1 >= '0' && char1 <= '9') {
                // Digits build one integer that ignores the point; after a '.', n2 multiplies by
                // 10 per digit, so it ends as 10 to the power of the number of decimals.
                n *= 10L;
                n2 *= 10;
                n += char1 - '0';
            }
        }
        if (n3 != 0) {
            n = -n;
        }
        // For example, "1.5" gives n = 15 and n2 = 10, so (15 << 16) / 10 = 98304, which is 1.5 *
        // 65536; without decimals, "-2" gives -(2 << 16) = -131072. A '-' anywhere negates the
        // result, and other characters are skipped.
        if (n2 > 1) {
            return (int) (((long) (int) n << 16) / n2);
        }
        if ((int) n < 0) {
            return -(-(int) n << 16);
        }
        return (int) n << 16;
    }
}
