/*
 * Score holder that keeps an int value and derives three things from it on every change: place
 * digits, a char form of the number, and a level from 0 to 5. The place digits split the value
 * over places worth 10, 50, 250 and 1250 with at most 5 per place. The level is measured against a
 * scale shared by all counters. draw picks a sprite frame from style and level, and save and load
 * carry only the value.
 */
package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ScoreCounter {
	
	public int value;
	public static int maxValue = 1000;
	public char[] text;
	
	private byte level;
	private byte style;
	
	/**
	 * Each place is worth five times the one below it.
	 */
	private static short[] placeValues = {
			10, 50, 250, 1250
	};
	private byte[] digits;
	private int nonzeroDigits;
	
	private static int scale;

	static {
		final int[][] scaleTable = {
			// place 0 | 1 | 2 | 3 |
			// ---------------------
				{   1,   5,    25,  125 },
				{   5,  25,   125,  625 },
				{  10,  50,   250, 1250 },
				{  25, 125,   625, 3125 },
				{  50, 250,  1250, 6250 },
				{ 100, 500,  2500,12500 }
		};
	}

	/**
	 * Shared by every counter and used at the next updateDigits. Until it is set, scale is 0, so
	 * any positive value gets level 5.
	 */
	public static void setScale(int newScale) {
		scale = newScale;
	}
	
	public ScoreCounter(int digitCount) {
		digits = new byte[placeValues.length];
		reset();
		style = (byte) digitCount;
	}
	
	public final void setValue(int newValue) {
		value = newValue;
		updateDigits();
	}
	
	/**
	 * Returns the amount actually removed: with value 30, taking 50 leaves 0 and returns 50 +
	 * (-20) = 30.
	 */
	public final int take(int amount) {
		value -= amount;
		if (value < 0) {
			amount += value;
			value = 0;
		}
		
		updateDigits();
		return amount;
	}	

	private void reset() {
		value = 0;
		for (int place = 0; place != digits.length; place++) {
			digits[place] = 0;
		}
		updateDigits();
	}
	
	public final void updateDigits() {
		int remaining = value;
		nonzeroDigits = 0;
		
		// Fills places from largest to smallest: 1400 gives one 1250, no 250, three 50 and no 10.
		// Each digit is capped at 5, so for 10000 the excess above 5 per place is dropped.
		for (int place = digits.length - 1; place >= 0; place--) {
			int placeValue = placeValues[place];
			if (remaining == 0) {
				digits[place] = 0;
				continue;
			}
			
			int placeDigit = remaining / placeValue;
			if (placeDigit > 5) {
				placeDigit = 5;
			}
			
			if (placeDigit > 0)
				++nonzeroDigits;
			
			remaining -= placeDigit * placeValue;
			digits[place] = (byte)placeDigit;
		}

		text = InputState.toChars(value);
		
		// get level
		level = 0;
		
		// With scale 10, values above 2560 get level 5, above 640 level 4, above 80 level 3, above
		// 20 level 2, and 10 or more level 1.
		if (value > scale << 8) {
			level = 5;
		} else if (value > scale << 6) {
			level = 4;
		} else if (value > scale << 3) {
			level = 3;
		} else if (value > scale << 1) {
			level = 2;
		} else if (value >= scale) {
			level = 1;
		}
	}
	
	/**
	 * Nothing is drawn for zero. Style 0 uses frames 30 to 35, style 1 uses 42 to 47, and any
	 * other style uses 36 to 41 with anchor 33.
	 */
	public final void draw(Graphics ig, int centerX, int centerY) {
		if (value == 0)
			return;
		int anchor = 36;
		int frameBase;
		switch (style) { 
			case 0:
				frameBase = 30;
				break;
			case 1:
				frameBase = 42;
				break;
			default:
				frameBase = 36;
				anchor = 33;
				break;
		}
		int frame = frameBase + level;
		GameSettings.renderer.sprites.drawFrame(ig, frame, centerX, centerY, anchor);
	}
	
	public final void save(DataOutputStream out) {
		 try {
			out.writeInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a read failure the exception is printed and the value is left unchanged.
	 */
	public final void load(DataInputStream in) {		
		try {
			value = in.readInt();
			updateDigits();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
