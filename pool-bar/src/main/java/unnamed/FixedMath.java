package unnamed;

/**
 * 16.16 fixed-point helpers. Angles are 16.16 in 1/256 of a turn, so 64.0 is a right angle.
 * Bit helpers walk the set bits of an int mask.
 */
public final class FixedMath {
    private static int[] sinTable;

    /**
     * Builds the quarter-wave table once; sin works only after this.
     */
    public static void init() {
        if (sinTable != null) {
            return;
        }
        sinTable = new int[65];
        for (int i = 0; i <= 64; i++) {
            sinTable[i] = (int)(Math.sin(i * Math.PI / 128.0) * 65536.0 + 0.5);
        }
    }

    public static int sin(int angle) {
        if (sinTable == null) {
            init();
        }
        int a = (angle >> 8) & 0xffff;       // 1/256 turn in 8.8
        int index = a >> 8;
        int frac = a & 0xff;
        int s0 = quarterSin(index);
        int s1 = quarterSin(index + 1);
        return s0 + ((s1 - s0) * frac >> 8);
    }

    private static int quarterSin(int index) {
        index &= 255;
        if (index < 64) {
            return sinTable[index];
        }
        if (index < 128) {
            return sinTable[128 - index];
        }
        if (index < 192) {
            return -sinTable[index - 128];
        }
        return -sinTable[256 - index];
    }

    public static int cosFixed(int angle) {
        return sin(angle + (64 << 16));
    }

    /**
     * Square root of a non-negative 16.16 value.
     */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        long n = (long)value << 16;
        long r = (long)Math.sqrt((double)n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int)r;
    }

    /**
     * "1.25" as 16.16.
     */
    public static int parse(String text) {
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        int whole = Integer.parseInt(dot == -1 ? text : text.substring(0, dot));
        int frac = 0;
        if (dot != -1) {
            String digits = text.substring(dot + 1);
            long scale = 1;
            long value = 0;
            for (int i = 0; i < digits.length() && i < 9; i++) {
                value = value * 10 + (digits.charAt(i) - '0');
                scale *= 10;
            }
            frac = (int)((value << 16) / scale);
        }
        int result = (whole << 16) + frac;
        return negative ? -result : result;
    }

    public static int countBits(int mask) {
        int count = 0;
        while (mask != 0) {
            mask &= mask - 1;
            count++;
        }
        return count;
    }

    /**
     * The lowest set bit above from (from -1 starts at bit 0), or -1 when there is none.
     */
    public static int nextBit(int mask, int from) {
        for (int i = from + 1; i < 32; i++) {
            if ((mask & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The highest set bit below from (from -1 starts at bit 31, as nextBit's -1 starts at bit 0),
     * or -1 when there is none.
     */
    public static int prevBit(int mask, int from) {
        for (int i = (from < 0 || from > 32 ? 32 : from) - 1; i >= 0; i--) {
            if ((mask & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }
}
