/*
 * Runs a solo match through Play. The player bats first and swings at a pitch, and the test checks
 * that the turn count or the score changes. It then ends the half so the sides swap, and checks
 * that the computer's pitch waits for the player's key. Last, it pauses the match, resumes it, and
 * asks for a new game, which must lead to a confirm menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import game.engine.BaseballScreen;
import game.engine.ScreenManager;
import game.engine.TribalGame;
import game.engine.VehicleController;

import org.junit.Test;

/** The match: the computer pitches, the ball flies, the player swings; the pause menu. */
public class MatchTest {
    @Test
    public void pitchSwingResultAndPause() {
        Play p = new Play();
        p.startSolo();
        VehicleController gs = BaseballScreen.gameState;
        p.dismissPrompt();
        assertEquals("player bats first", 0, gs.currentSide);
        p.until("computer pitches", () -> gs.state == 3);
        p.emu.press(Play.FIRE, 0);                        // swing
        p.until("ball in flight", () -> gs.state == 4);
        // A sideways speed under a quarter of the forward speed passes: vx 1 and vy -5 give 4 < 5.
        assertTrue("pitched at the batter", Math.abs(gs.velocity[0]) * 4 < Math.abs(gs.velocity[1]));
        int y = gs.pos[1];
        p.until("ball moves", () -> gs.pos[1] != y);
        p.until("result of the pitch", () -> gs.state == 7);
        int turn = gs.turnCount;
        int runs = gs.scores[0] + gs.scores[1];
        p.pressUntil("next pitch", Play.FIRE, () -> gs.state == 3 || gs.state == 4);
        assertTrue("the match went on", gs.turnCount != turn || gs.scores[0] + gs.scores[1] != runs);

        // the half ends: sides swap, the computer bats and the player pitches
        for (int i = 0; i < 20 && !p.emu.waitFor(400, () -> gs.state == 7); i++) {
            p.emu.press(Play.FIRE, 0);                    // swing at what comes
        }
        p.until("pitch result", () -> gs.state == 7);
        // Setting needsRestart ends the half once the result is dismissed.
        gs.needsRestart = true;
        p.pressUntil("player pitches", Play.FIRE, () -> gs.state == 2 && gs.currentSide == 1);
        assertTrue("computer bats", gs.autoPlay);
        // With a condition that is never true, the wait simply lets 800 ms pass.
        p.emu.waitFor(800, () -> false);
        assertEquals("no pitch before the key", 2, gs.state);
        p.pressUntil("ball in flight", Play.FIRE, () -> gs.state >= 4);

        p.pause();
        int state = BaseballScreen.gameState.state;
        p.emu.waitFor(600, () -> false);
        assertEquals("the match waits", state, BaseballScreen.gameState.state);
        p.choose(BaseballScreen.menu, 1);                // resume
        assertFalse(BaseballScreen.paused);
        p.pause();
        p.choose(BaseballScreen.menu, 2);                // new game: asks first
        p.until("confirm", () -> GameApp.mode == 1 && ScreenManager.currentScreen == ScreenManager.menu);
        // Asking first means the main menu is not reached yet.
        assertNotEquals(TribalGame.mainMenu, ScreenManager.currentScreen);
    }
}
