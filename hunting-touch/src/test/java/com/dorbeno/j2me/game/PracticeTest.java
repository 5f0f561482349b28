/*
 * Drives a practice hunt through the emulator. It opens practice, then hunt, checks the single
 * stag and the loaded clip, and touches the fire pad until a round is spent. It then lets the
 * clock run and pauses with the right soft key. Retry must restart the level keeping the ammo
 * left, and replay must restart it with a full clip. The pause helper repeats the key until the
 * engine reports state 1.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.HuntSim;
import unnamed.Screen;

/** Practice hunt: ammo and a stag; the pause key (-20); RETRY starts the level again with the ammo left, REPLAY afresh. */
public class PracticeTest {

    @Test
    public void huntRetryAndReplay() {
        Emulator e = Play.toMenu();
        Play.choose(e, 1, () -> FrontEnd.instance.menuItems != FrontEnd.mainMenu); // PRACTICE
        Play.choose(e, 4, () -> Screen.active == GameApp.game);   // HUNT
        Play.toHunt(e);
        HuntSim sim = GameEngine.logic;
        assertEquals(1, FrontEnd.gameMode);
        assertEquals("a stag to hunt", 9, sim.animalType[0]);
        int full = sim.roundsInClip[sim.currentSlot];
        assertTrue("ammo", full > 0);
        assertTrue("a shot", e.waitFor(5000, () -> {
            if (sim.roundsInClip[sim.currentSlot] < full) return true;
            // Each poll holds a touch at y 365 (320 + 26 + 19) for 300 ms, until the clip count
            // drops below full.
            e.touch(120, 320 + 26 + 19, 300);    // the fire zone of the pad
            return false;
        }));
        int left = sim.roundsInClip[sim.currentSlot];
        int start = GameEngine.timeSecs[0] * 1000;
        // The time is in ms and must fall more than 2000 below the level's start within 3 seconds,
        // which shows play is running.
        assertTrue("the practice goes on", e.waitFor(3000, () -> GameEngine.timeLeftMs < start - 2000));
        assertEquals(2, sim.phase);

        pause(e);
        Play.pick(e, GameEngine.pauseScreen, GameEngine.retryButton, () -> GameEngine.gameState == 0);
        assertTrue("the level again", e.waitFor(3000, () -> sim.phase == 0));
        // Within 1000 ms of the start value means the clock was reset, not carried over from the
        // earlier run.
        assertTrue("the clock anew", GameEngine.timeLeftMs > start - 1000);
        Play.toHunt(e);
        assertEquals("ammo left", left, sim.roundsInClip[sim.currentSlot]);

        pause(e);
        Play.pick(e, GameEngine.pauseScreen, GameEngine.replayButton, () -> GameEngine.gameState == 0);
        assertTrue("the round afresh", e.waitFor(3000, () -> sim.phase == 0));
        Play.toHunt(e);
        assertEquals("full ammo", full, sim.roundsInClip[sim.currentSlot]);
        assertEquals(1, sim.animalCount);
    }

    /** The right soft key as the program reads it (-20). */
    private static void pause(Emulator e) {
        assertTrue("paused", e.waitFor(5000, () -> {
            if (GameEngine.gameState == 1) return true;
            // One press per poll; returning false makes waitFor poll again until the pause state
            // appears.
            e.press(-20, 300);
            return false;
        }));
    }
}
