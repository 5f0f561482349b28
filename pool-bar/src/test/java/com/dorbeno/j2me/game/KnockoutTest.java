package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Knockout, trick shots: the first trick's table comes from its .replay file; a trick made (the
 * table cleared in one shot) wins the round, and the knockout table goes on to the next trick.
 */
public class KnockoutTest {
    @Test
    public void trickLoadsAndAMadeTrickWinsTheRound() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(4));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.challengeMenu);
        Play.until(emu, -2, () -> GameMainScreen.challengeMenu.getSelected() == GameMainScreen.challengeMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.matchScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        // trick_impossibledouble: the cue ball and balls 1 and 2
        assertEquals(7, Match.activeMask);
        assertTrue("the file holds a demonstration", Match.demoEnabled);

        // One ball at the lip of the corner pocket the aim points to, the cue ball behind it on
        // the aim line: the shot clears the table.
        Play.until(emu, Play.KEY5, () -> Match.phase == 3);
        int[] dir = GameScreen.cameraOffset;
        int[] pocket = Court.pockets[(dir[1] > 0 ? 4 : 0) + (dir[0] > 0 ? 1 : 0)];
        int[] cue = new int[2];
        // placed again until no aim preview (which puts the cue ball back) undoes it
        for (int i = 0; i == 0 || i < 10 && emu.waitFor(300, () -> Match.ballPos[0][0] != cue[0] || Match.ballPos[0][1] != cue[1]); i++) {
            Match.activeMask = 3;
            for (int k = 0; k < 2; k++) {
                Match.ballPos[1][k] = pocket[k] - (int) (200000L * dir[k] >> 16);
                Match.ballPos[0][k] = cue[k] = pocket[k] - (int) (700000L * dir[k] >> 16);
            }
        }
        Play.until(emu, Play.KEY5, () -> Match.phase == 4);
        assertTrue("trick made", emu.waitFor(30000, () -> Match.phase == 5 && Match.shotEnded && Match.talent == 2));
        Play.until(emu, Play.KEY5, () -> SceneCanvas.currentScene == GameMainScreen.matchScreen && GameApp.currentMode == 1);
        Play.until(emu, Play.FIRE, () -> TournamentScene.round == 1 && GameApp.currentMode == 2);
        assertEquals("the second trick's layout", 15, Match.activeMask);
    }
}
