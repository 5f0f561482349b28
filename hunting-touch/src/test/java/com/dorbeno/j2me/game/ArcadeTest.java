package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.Screen;

/** Arcade: level 1 runs on the clock; its target score opens level 2; the score enters the level's table. */
public class ArcadeTest {

    @Test
    public void levelUnlockAndLeaderboard() throws Exception {
        Emulator e = Play.toMenu();
        Play.choose(e, 0);                       // ARCADE
        Play.choose(e, 1);                       // level 2: still locked, nothing starts
        assertSame(FrontEnd.instance, Screen.active);
        e.press(Play.UP, 150);
        Play.choose(e, 0);                       // level 1
        Play.toHunt(e);
        assertEquals(0, GameEngine.arcadeLevel);
        int clock = GameEngine.timeLeftMs;
        assertTrue("the clock runs", e.waitFor(500, () -> GameEngine.timeLeftMs < clock));

        GameEngine.score = 900;                  // as if hunted; the target of level 1 is 100
        GameEngine.timeLeftMs = 1;
        assertTrue("time up", e.waitFor(3000, () -> GameEngine.logic.phase == 3));
        assertEquals("level 2 open", 2, FrontEnd.unlocked[0]);
        e.press(Play.FIRE, 400);                 // the leaderboard
        assertEquals("second in the table of level 1", 900, GameApp.hiScores.getScore(0, 1));
        assertNotNull("saved", Emulator.records("hiscore"));
        e.press(Play.FIRE, 400);                 // back to the levels
        assertSame(FrontEnd.instance, Screen.active);
    }
}
