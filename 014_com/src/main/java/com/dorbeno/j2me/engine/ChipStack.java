package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

public final class ChipStack {

    private static short denominations[] = { 10, 50, 250, 1250 };
    private byte chipCounts[];
    public int amount;
    public char label[];
    private byte level; // 0=none, 1=low, 2=medium, 3=high, 4=very high, 5=max
    private byte style; // Visual style, selects the base sprite frame
    private int usedSlots; // Number of denomination slots with chips

    // Threshold for glow levels (set by setThreshold)
    private static int threshold = 0;
    public static int limit = 1000;

    public static void setThreshold(int newThreshold) {
        threshold = newThreshold;
    }


    public ChipStack(int style) {
        chipCounts = new byte[denominations.length];
        reset();
        this.style = (byte) style;
    }

    public final void setAmount(int amount) {
        this.amount = amount;
        recount();
    }

    /**
     * Removes up to desiredAmount and returns what was actually removed: taking 300 from 200
     * returns 200 and leaves 0.
     */
    public final int take(int desiredAmount) {
        amount -= desiredAmount;
        if(amount < 0) {
            desiredAmount += amount; // Return only what was available
            amount = 0;
        }
        recount();
        return desiredAmount;
    }

    private void reset() {
        amount = 0;
        for(int i = 0; i != chipCounts.length; i++) {
            chipCounts[i] = 0;
        }
        recount();
    }

    /**
     * Rebuilds the chip breakdown, label and glow level from amount; call it after every change to
     * amount.
     */
    public final void recount() {
        int remaining = amount;
        usedSlots = 0;

        // Greedy: try largest denomination first (last slot), cap at 5 per slot
        for(int slot = chipCounts.length - 1; slot >= 0; slot--) {
            int denom = denominations[slot];

            if(remaining == 0) {
                chipCounts[slot] = 0;
                continue;
            }

            int count = remaining / denom;
            if(count > 5) {
                count = 5;
            }
            if(count > 0) {
                usedSlots++;
            }
            remaining -= count * denom;
            chipCounts[slot] = (byte) count;
        }

        // Format label
        label = NumberText.toChars(amount);

        // Calculate level from threshold
        level = 0;

        // With threshold t, levels start above 256t, 64t, 8t and 2t, or at t or more; with t = 10,
        // 700 gives level 4. When threshold is 0 any positive amount reaches level 5.
        if(this.amount > (threshold << 8)) {
            level = 5; // Max
            return;
        }

        if(this.amount > (threshold << 6)) {
            level = 4; // Very high
            return;
        }

        if(this.amount > (threshold << 3)) {
            level = 3; // High
            return;
        }

        if(this.amount > (threshold << 1)) {
            level = 2; // Medium
            return;
        }

        if(this.amount >= (threshold)) {
            level = 1; // Low

        }
    }



    public final void draw(Graphics g, int x, int y) {
        // An empty stack draws nothing; otherwise the sprite frame is the style's base frame plus
        // the level, so bases must leave 5 free frames above them.
        if(amount == 0) {
            return;
        }

        int anchor = 36;
        int offset = 0;

        switch(style) {
            case 0:
                offset = 30;

                break;
            case 1:

                offset = 42;
                break;

            default:
                offset = 36;
                anchor = 33;
                break;
        }

        // Gradual glow-up based on amount level (0-5)
        offset += level;
        Hud.resources.textLoader.drawFrame(g, offset, x, y, anchor);

    }
}
