/*
 * Static helpers keep a shared score table: addToScore bumps a cell, recordBestScore raises row
 * 0's best, accumulateTotals folds row 0 into row 1, clearRow zeroes a row.
 */
package com.dorbeno.j2me.game;

import ex.Screen;
import ex.Paintable;

// Score table: row 0 holds the current values, row 1 the running totals; column 5 keeps the best value.
public final class GameCamera extends Screen implements Paintable {
    
	/**
	 * Needs at least 2 rows of 6 columns before any call.
	 */
	public static int[][] scoreTable;

    public static byte[] buffer;
    
    public static boolean dirty = false;

    private static void setScore(int row, int col, int value) {
        scoreTable[row][col] = value;
    }

    public static void addToScore(int row, int col, int amount) {
        setScore(row, col, scoreTable[row][col] + amount);
    }

    /**
     * Row and col are ignored; only value is compared.
     */
    public static void recordBestScore(int row, int col, int value) {
        if (value > scoreTable[0][5]) {
            setScore(0, 5, value);
        }
    }

    public static void accumulateTotals(int row, int col) {
        for (int i = 0; i < 5; i++) {
            setScore(1, i, scoreTable[1][i] + scoreTable[0][i]);
        }
        // Runs once: column 5 keeps the larger best, not a sum; 40 over 30 gives 40.
        for (int i = 5; i < 6; i++) {
            if (scoreTable[0][5] > scoreTable[1][5]) {
                setScore(1, 5, scoreTable[0][5]);
            }
        }
    }

    public static void clearRow(int row) {
        for (int col = 0; col < 6; col++) {
            scoreTable[row][col] = 0;
        }
	}
    
}
