/*
 * Keeps a signed decimal number as a magnitude in fixed point with a separate sign flag, not in
 * two's complement. Values are built from a long or from a decimal string. Both constructors fill
 * the same bit layout, which getIntegerPart, toString and multiply read back. multiply works on
 * the two magnitudes and sets the sign flag only when exactly one operand is negative.
 */
package com.dorbeno.j2me.engine;

public final class FixedPoint
{
    static final FixedPoint ZERO;

    /**
     * Bits 0 to 9 hold the fraction in 1/1024 units, bits 10 and up the integer part, and bit 30
     * is the sign flag.
     */
    private long bits;

    // Parses a decimal string, keeping at most three fractional digits
    private FixedPoint(String in)
    {
        int i = 0;
        int crt = 0;
        int neg = 0;

        String afterDot = "0";
        String beforeDot = "0";

        // An empty string throws StringIndexOutOfBoundsException here.
        crt = in.charAt(i);

        // A leading minus only sets neg. The digits after it are parsed as an unsigned magnitude.
        if (crt == '-')
        {
            i++;
            neg = 1;
        }

        // Integer digits run up to the first '.'. Any other character throws
        // NumberFormatException.
        while (i < in.length())
        {
            crt = in.charAt(i);

            if (crt == '.')
            {
                i++;
                break;
            }

            if (crt == '0' || crt == '1' || crt == '2' || crt == '3' ||
                crt == '4' || crt == '5' || crt == '6' || crt == '7' ||
                crt == '8' || crt == '9')
            {
                if (beforeDot.equals("0"))
                    beforeDot = String.valueOf((char)crt);
                else
                    beforeDot += (char)crt;

                i++;
                continue;
            }

            throw new NumberFormatException();
        }

        int count = 0;

        while (i < in.length())
        {
            crt = in.charAt(i);
            if (crt == '0' || crt == '1' || crt == '2' || crt == '3' ||
                crt == '4' || crt == '5' || crt == '6' || crt == '7' ||
                crt == '8' || crt == '9')
            {
                if (afterDot.equals("0"))
                    afterDot = String.valueOf((char)crt);
                else
                    afterDot += (char)crt;

                i++;
                count++;

                // Reading stops after the third fractional digit, so any characters after it are
                // never checked.
                if (count == 3)
                    break;

                continue;
            }

            throw new NumberFormatException();
        }

        // Pads to three digits, so "0.5" becomes thousandths 500.
        while (count < 3)
        {
            afterDot = afterDot + 0;
            count++;
        }

        // Integer parts of 2^20 or more run into the sign bit.
        bits = Long.parseLong(beforeDot) << 10;
        // Converts thousandths to 1/1024 units, rounding half up. For example, 500 gives (512000 +
        // 500) / 1000 = 512.
        bits |= (Long.parseLong(afterDot) * 1024 + 500) / 1000 & 0x3ff;
        bits |= (((long) neg << 30) & 0x7fffffff);
    }

    private FixedPoint(long num)
    {
        int neg = 0;

        if (num < 0)
        {
            neg = 1;
            num = -num;
        }

        // The magnitude goes into the integer bits, and the sign becomes the bit 30 flag.
        bits = num << 10;
        bits |= ((long) neg << 30);
    }

    static
    {
        ZERO = ofLong(0L);
        FixedPoint ONE = ofLong(1L);
        FixedPoint HALF = parse("0.500");
        FixedPoint ONE_POINT_FIVE = parse("1.500");
        FixedPoint _ONE = ofLong(-1L);
    }

    public FixedPoint()
    {
        bits = 0L;
    }

    public final int getIntegerPart()
    {
        int res = 0;

        // The cast applies before the shift. The 20-bit mask then removes the sign flag, which the
        // shift moved down to bit 20. For example, 3.5 is stored as 3584, which gives 3.
        res = (int) bits >> 10;
        res &= 0xfffff;

        if (isNegative(this))
            res = -res;

        return res;
    }

    public final String toString()
    {
        String res = "";

        if (isNegative(this))
            res = "-";

        res = res + String.valueOf((bits >> 10) & 0xfffffL) + ".";

        // Rounds the 1/1024 fraction to thousandths. For example, 512 gives (512000 + 512) >> 10 =
        // 500.
        long frac = ((bits & 0x3ff) * 1000 + 512) >> 10;

        // Pads to three digits, so a fraction of 5 prints as 005.
        if (frac < 10)
            res = res + "00" + String.valueOf(frac);
        else if (frac < 100)
            res = res + "0" + String.valueOf(frac);
        else
            res = res + String.valueOf(frac);

        // Drops the last two digits, so only tenths are shown; for example 1.500 prints as "1.5".
        return res.substring(0, res.length() - 2);
    }

    public static FixedPoint multiply(FixedPoint q1, FixedPoint q2)
    {
        long res = 0L;
        // Masking bits 0 to 29 strips the sign flag and leaves each magnitude.
        long b1 = q1.bits & 0x3fffffff;
        long b2 = q2.bits & 0x3fffffff;
        boolean neg1 = isNegative(q1);
        boolean neg2 = isNegative(q2);

        // The product has 20 fraction bits, and the shift brings it back to 10. For example, 1.5 ×
        // 2 is 1536 × 2048 >> 10 = 3072, which is 3.0. The mask then drops anything above bit 29.
        res = b1 * b2;
        res = res >> 10;
        res = res & 0x3fffffff;

        // A zero result never gets the sign flag, so -0 does not occur.
        if ((neg1 && !neg2) || (!neg1 && neg2))
            if (res != 0L)
                res |= 0x40000000;

        FixedPoint tgt = new FixedPoint();
        tgt.bits = res;

        return tgt;
    }

    private static boolean isNegative(FixedPoint q1)
    {
        // Bit 30 is the sign flag set by the constructors and by multiply.
        if (((q1.bits >> 30) & 1) == 1)
            return true;

        return false;
    }

    public static FixedPoint ofLong(long in)
    {
        return new FixedPoint(in);
    }

    public static FixedPoint parse(String in)
    {
        return new FixedPoint(in);
    }
}
