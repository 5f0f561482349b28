/*
 * Tracks one chip amount and turns it into a drawable stack. refresh splits the amount into at
 * most five chips of each of four denominations, rebuilds the compact text, and picks a size level
 * from the shared scale. setAmount and take both call refresh. draw picks a frame from the
 * construction-time style plus that level, and draws nothing at zero.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

public final class Chips
{
    private static short[] denominations = { 10, 50, 250, 1250 };

    /**
     * Shared by all instances and read only inside refresh, so existing stacks keep their level
     * until they are refreshed.
     */
    private static int scale;
    public static int maxAmount;

    static
    {
        int[][] unusedTable = {
            { 1, 5, 25, 125 },
            { 5, 25, 125, 625 },
            { 10, 50, 250, 1250 },
            { 25, 125, 625, 3125 },
            { 50, 250, 1250, 6250 },
            { 100, 500, 2500, 12500 }
        };
        maxAmount = 1000;
    }

    public int amount;
    public char[] amountText;
    private byte[] counts = new byte[Chips.denominations.length];
    private byte level;
    private byte style;
    private int nonZeroCount;

    public Chips(int style)
    {
        reset();
        this.style = (byte)style;
    }

    public final void setAmount(int value)
    {
        amount = value;
        refresh();
    }

    /**
     * Removes at most the current balance and returns what was taken. For example, balance 30 with
     * take(50) leaves 0 and returns 30.
     */
    public final int take(int amount)
    {
        this.amount -= amount;
        if (this.amount < 0)
        {
            amount += this.amount;
            this.amount = 0;
        }
        refresh();
        return amount;
    }

    private void reset()
    {
        amount = 0;
        for (int i = 0; i != counts.length; i++)
        {
            this.counts[i] = 0;
        }
        refresh();
    }

    public final void refresh()
    {
        int remaining = this.amount;
        nonZeroCount = 0;

        // Fills greedily from the largest denomination, capped at five each. For example, 1800
        // gives one 1250, two 250s and one 50.
        for (int i = counts.length - 1; i >= 0; i--)
        {
            short denom = denominations[i];
            int count;

            if (remaining == 0)
            {
                counts[i] = 0;
            }
            else
            {
                count = remaining / denom;
                if (count > 5)
                {
                    count = 5;
                }
                if (count > 0)
                {
                    nonZeroCount++;
                }
                remaining -= count * denom;
                counts[i] = (byte)count;
            }
        }

        amountText = Game.formatMoneyCompact(amount);

        this.level = 0;

        // For example, with scale 100: above 25600 is level 5, above 6400 is level 4, above 800 is
        // level 3, above 200 is level 2, and from 100 up is level 1.
        if (amount > scale << 8)
        {
            this.level = 5;
        }
        else if (amount > scale << 6)
        {
            this.level = 4;
        }
        else if (amount > scale << 3)
        {
            this.level = 3;
        }
        else if (amount > scale << 1)
        {
            this.level = 2;
        }
        else if (amount >= scale)
        {
            this.level = 1;
        }
    }

    public final void draw(Graphics graphics, int x, int y)
    {
        if (amount == 0) return;

        int iconId = 0;
        int frameCount = 36;

        switch (style)
        {
            case 0:
                iconId = 30;
                break;
            case 1:
                iconId = 42;
                break;
            default:
                iconId = 36;
                frameCount = 33;
                break;
        }

        int frameIndex = iconId + level;

        GameController.canvasReady.frames.drawFrame(
            graphics, frameIndex, x, y, frameCount);
    }

    public static void setScale(int newScale)
    {
        scale = newScale;
    }
}
