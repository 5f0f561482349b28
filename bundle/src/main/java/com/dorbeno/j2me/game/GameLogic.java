package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Random;

/**
 * The fishing trip the fish pool (Enemies) reads and moves: lure, bait, zone, perks, the fight
 * clock, the line's pull and the splash effects. Lake positions are 16.16 units.
 */
public final class GameLogic {
    /** x, y, and 0 while the lure rests in the water (1 while it is out). */
    public static int[] lure = new int[]{0, 0, 1};
    /** The boat: a fish brought 8 units past it is landed. */
    public static int[] basePosition = new int[]{0, FixedPoint.stringToFP("-2.0"), 0};
    public static int zone = 0;
    public static int bait = 0;
    public static boolean[] perks = new boolean[5];
    public static boolean boosted = false;
    public static boolean hooked = false;
    /** 16.16 seconds left to land the fish. */
    public static int fightTimer = 0;
    public static int eliteZone = -1;
    /** The fish pool of the current trip. */
    public static Enemies enemies = null;

    static final int PULL_STEP = FixedPoint.stringToFP("0.05");
    static final int REEL_STEP = FixedPoint.stringToFP("1.0");
    static final int EFFECTS = 8;
    static final long EFFECT_MILLIS = 400L;
    public static final int[] effectType = new int[EFFECTS];
    public static final int[] effectX = new int[EFFECTS];
    public static final int[] effectY = new int[EFFECTS];
    public static final long[] effectTime = new long[EFFECTS];
    private static int nextEffect = 0;

    private static final Random generator = new Random();

    /** A whole number from a to b, both included. */
    public static int random(int a, int b) {
        return a + Math.abs(generator.nextInt() % (b - a + 1));
    }

    /** A splash, ripple or spray of the given kind at a screen point; it fades after a moment. */
    public static void spawnEffect(int type, int x, int y) {
        effectType[nextEffect] = type;
        effectX[nextEffect] = x;
        effectY[nextEffect] = y;
        effectTime[nextEffect] = System.currentTimeMillis() + EFFECT_MILLIS;
        nextEffect = (nextEffect + 1) % EFFECTS;
    }

    /** A cast lands at a fresh spot of the zone: its fish are drawn anew; a fished-out lake restocks. */
    public static void newSpot() {
        enemies.init();
        if (enemies.positions.length == 0) {
            Enemies.resetCounts();
            enemies.init();
        }
    }

    /** The line's drag draws the fighting fish a little toward the boat. */
    public static void pull() {
        enemies.positions[Enemies.currentIndex][1] -= PULL_STEP;
    }

    /** One turn of the reel. */
    public static void reel() {
        enemies.positions[Enemies.currentIndex][1] -= REEL_STEP;
    }

    /** The fight clock runs down by the frame time; true when it has run out. */
    public static boolean countDown(int millis) {
        fightTimer -= (int) (((long) millis << 16) / 1000);
        return fightTimer <= 0;
    }
}
