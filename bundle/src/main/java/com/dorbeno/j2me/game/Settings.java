package com.dorbeno.j2me.game;

/**
 * Game settings the fish pool reads: difficulty 0..2 picks the row of its spawn weights.
 */
public final class Settings {
    public static int difficulty = 0;
}
