package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Save and continue: a multiplayer game left after its break from the in-game menu's exit is
 * saved; MULTIPLAYER then offers the pause menu, whose continue loads the game back to the table
 * as it was left (balls, scores, the player to play; the cue ball not in hand after a break
 * without a foul; in 8-ball the groups taken, so the other group's ball hit first is a foul). A
 * quick match left at the table continues the same way.
 */
public class ContinueTest {
    @Test
    public void aLeftGameContinuesAsItWasLeft() throws Exception {
        Emulator emu = Play.multiplayerBreak();
        Play.until(emu, Play.FIRE, () -> Match.phase == 1);
        int[] balls = new int[2 * Match.ballCount];
        for (int i = 0; i < Match.ballCount; i++) {
            balls[2 * i] = Match.ballPos[i][0];
            balls[2 * i + 1] = Match.ballPos[i][1];
        }
        int active = Match.activeMask, player = Match.currentPlayer, score = Match.scores[0];
        Match.groups[0] = 1; // as a pot of ball 1 by player 1 leaves them
        Match.groups[1] = 2;

        leave(emu);
        assertTrue("the game is saved", Emulator.records("multi") != null);
        Match.activeMask = 0; // as after a restart

        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(5));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == RecordsTest.scene("pauseMenu"));
        Object resume = RecordsTest.scene("resumeButton");
        Play.until(emu, -2, () -> GameMainScreen.pauseMenu.getSelected() == resume);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        int[] now = new int[2 * Match.ballCount];
        for (int i = 0; i < Match.ballCount; i++) {
            now[2 * i] = Match.ballPos[i][0];
            now[2 * i + 1] = Match.ballPos[i][1];
        }
        assertArrayEquals("the balls as left", balls, now);
        assertEquals(active, Match.activeMask);
        assertEquals(player, Match.currentPlayer);
        assertEquals(score, Match.scores[0]);
        assertEquals("player 2's next ball is of his group, 9-15", 9, Match.targetBall);
        assertTrue("the game runs", GameScreen.isRunning());

        // a quick match the same way (the continued game starts at the table's first state, where OK is taken)
        Play.until(emu, Play.FIRE, () -> Match.phase != 0);
        assertEquals("the break left the cue ball on the table: aiming, not placing it", 1, Match.phase);
        leave(emu);
        RulesTest.rackAside(1, 9);
        RulesTest.pot(1);
        assertEquals("player 1's ball hit first: a foul", 4, Match.foul);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -1, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(1));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2 && Match.phase == 1);
        leave(emu);
        assertTrue("the quick match is saved", Emulator.records("quick") != null);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == RecordsTest.scene("pauseMenu"));
        Play.until(emu, -2, () -> GameMainScreen.pauseMenu.getSelected() == resume);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        assertEquals("against the computer", 1, Match.mode);
        assertTrue("the quick match runs", GameScreen.isRunning());
    }

    /** The in-game menu's exit, to the main menu. */
    private static void leave(Emulator emu) {
        Play.until(emu, -7, () -> (Boolean) ConcedeTest.field("dialogOpen"));
        Play.until(emu, -2, () -> GameScreen.mainMenu.getSelected() == ConcedeTest.field("exitButton"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.mainMenu);
    }
}
