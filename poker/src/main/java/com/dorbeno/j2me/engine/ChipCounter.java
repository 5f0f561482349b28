/*
 * Tracks a chip amount and derives three things from it: a breakdown into chip denominations, a
 * formatted text, and a display level that picks the sprite frame to draw. Every change through
 * setAmount, take, reset or read ends in refresh, which rebuilds digits, text and level together;
 * writing the public amount directly skips this. Level thresholds come from the static scale set
 * by setScale, which all counters share, so levels reflect the scale in force at each refresh.
 * Only amount is saved and loaded, and read rebuilds the rest.
 */
package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ChipCounter {

	private static short[] denominations = { 10, 50, 250, 1250 };
    private byte[] digits;
    public int amount;
    public char[] text;

    private byte level;
    private byte kind;
    private int nonZeroCount;
    
	private static int scale;
	
	public static int limit = 1000;
	
	static {
		int limits[][] = {
			{1, 5, 25, 125},
			{5, 25, 125, 625},
			{10, 50, 250, 1250},
			{25, 125, 625, 3125},
			{50, 250, 1250, 6250},
			{100, 500, 2500, 12500}};
	}
	
	public static void setScale(int table) {
		scale = table;
	}
			
    public ChipCounter(int type) {
        digits = new byte[denominations.length];
        reset();
        kind = (byte) type;
    }

    public final void setAmount(int value) {
    	amount = value;
        refresh();
    }

    public final int take(int requested) {
        amount -= requested;

        if (amount < 0) {
            // amount is negative here, so this cuts requested down to what was actually held:
            // holding 30 and taking 50 returns 30.
            requested += amount;
            amount = 0;
        }
        refresh();
        return requested;
    }

    private void reset() {
        amount = 0;

        for (int i = 0; i != digits.length; i++) {
            digits[i] = 0;
        }
        refresh();
    }

    public final void refresh() {

        int currAmount = amount;
        nonZeroCount = 0;

        // Works from the largest denomination down, taking at most 5 chips of each. For example,
        // 1400 gives one 1250, no 250s and three 50s, leaving 0, so the 10s slot is cleared and
        // nonZeroCount is 2. Amounts beyond the cap leave a remainder that no slot shows.
        for (int i = digits.length - 1; i >= 0; i--) {
            short value2 = denominations[i];
            int numChips;
            if (currAmount == 0) {
                digits[i] = 0;
            } else {

                if ((numChips = currAmount / value2) > 5) {
                    numChips = 5;
                }

                if (numChips > 0) {
                    nonZeroCount++;
                }

                currAmount -= numChips * value2;

                digits[i] = (byte) numChips;
            }
        }

        text = GameState.format((long) amount);

        level = 0;
        
		// Levels 0 to 5 start at scale and at 2, 8, 64 and 256 times scale; all but level 1 need a
		// strict excess. With scale 10, an amount of 100 exceeds 80 but not 640, so it gets level
		// 3.
		if(amount > (scale << 8))
			level = 5;
		else if(amount > (scale << 6))
			level = 4;
		else if(amount > (scale << 3))
			level = 3;
		else if(amount > (scale << 1))
			level = 2;
		else if(amount >= scale)
			level = 1;
    }

    public final void draw(Graphics g, int x, int y) {

		// An empty counter draws nothing, even though level 0 would select a frame.
		if(amount == 0)
			return;

		int offset = 0;
		int seq = 0;

        // kind picks a base frame and a sequence, and the level is added to the base. Kind 0 uses
        // frames 30–35, kind 1 uses 42–47 and any other kind uses 36–41.
        switch(kind) {
			case 0: offset = 30; seq = 36; break;
			case 1: offset = 42; seq = 36; break;
			default: offset = 36; seq = 33; break;
		}

		Hud.hudFile.current.paintSequence(g, offset + level, x, y, seq);

	}
	
    public final void write(DataOutputStream dos) {
		try { 
			dos.writeInt(amount);
		} 
		catch(Exception e) { 
			e.printStackTrace(); 
		}
	}

    /**
     * If readInt throws, amount keeps its old value and refresh is skipped; the failure is only
     * printed.
     */
    public final void read(DataInputStream dis) {
		try { 
			amount = dis.readInt(); 
			refresh();
		} 
		catch(Exception e) { 
			e.printStackTrace(); 
		}
    }

}
