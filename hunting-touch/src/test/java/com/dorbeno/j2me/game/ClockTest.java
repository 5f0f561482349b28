package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.GameEngine;

/** The level clock, with the game loop running free, counts down the time that really passes (it ran about 1.6 times fast). */
public class ClockTest {

    @Test
    public void levelClockKeepsRealTime() {
        Emulator e = Play.toMenu();
        Play.choose(e, 0);                       // ARCADE
        Play.choose(e, 0);                       // level 1
        Play.toHunt(e);
        int clock = GameEngine.timeLeftMs;
        long start = System.currentTimeMillis();
        Emulator.sleep(6000);
        int counted = clock - GameEngine.timeLeftMs;
        long real = System.currentTimeMillis() - start;
        assertTrue("clock " + counted + " ms in " + real + " ms", counted > real * 0.8 && counted < real * 1.1);
    }
}
