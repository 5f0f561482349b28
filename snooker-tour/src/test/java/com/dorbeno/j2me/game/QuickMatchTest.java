/*
 * Drives a quick match through the menus by key presses, then checks that the table matches the
 * choices made: computer opponent, the pro picked, easy, 15 reds. It then checks that a shot moves
 * the cue ball, and that a forced win raises the first unlock count by exactly one. The emulator
 * and menu helpers come from Play. Each step waits for the expected screen or state before the
 * next key, so every key reaches the screen it is meant for.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import org.junit.Test;

/** Quick match: easy, 15 reds, against a chosen pro; the frame starts, a shot is played; the
 * match won (one frame) unlocks the next pro. */
public class QuickMatchTest {

    @Test
    public void aFrameAgainstAChosenPro() throws Exception {
        // STAR on the title turns cheats on, which forceWin needs to find the pause menu's CHEAT
        // item.
        Play.toMainMenu(Play.STAR);
        Play.choose(0);
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu")));
        Play.choose(3);
        assertTrue("difficulty", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "chooseMenu")));
        Play.choose(1);
        assertTrue("reds", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "difficultyMenu")));
        Play.choose(3);
        assertTrue("pros", Play.at(MainMenuScreen.playScreen));
        Play.keys(Play.FIRE, Play.RIGHT, Play.FIRE);
        assertTrue("playing", Play.emu.waitFor(20000, () -> GameApp.state == 2));
        assertEquals("against the computer", 1, PoolTable.playerMode);
        // rightIndex is a position in playerOrder, not an opponent id, so it is mapped through
        // playerOrder before being compared.
        int chosen = ((Integer) Play.field(PlayerSelect.class, "rightIndex")).intValue();
        assertEquals("the pro chosen", PlayerSelect.playerOrder[chosen], PoolTable.opponent);
        assertEquals("easy (the first menu)", 0, PoolTable.difficulty);
        assertEquals("15 reds and 7 colours (the second menu)", 22, PoolTable.ballCount);
        // Copied before the shot so the later poll has a fixed start to compare against.
        int[] cue = { PoolTable.ballPos[0][0], PoolTable.ballPos[0][1] };
        // Fire is pressed up to ten times, as several presses may be needed before state 5, the
        // running shot, is reached.
        for (int i = 0; i < 10 && PoolGameScreen.gameLogic.state != 5; i++) {
            Play.keys(Play.FIRE);
        }
        assertEquals("a shot runs", 5, PoolGameScreen.gameLogic.state);
        assertTrue("the cue ball moves", Play.emu.waitFor(2000,
                () -> PoolTable.ballPos[0][0] != cue[0] || PoolTable.ballPos[0][1] != cue[1]));
        assertFalse(PoolTable.gameOver);
        // Read before the win so the check after it measures only this match's unlock.
        int unlocked = MainMenuScreen.unlockCounts[0];
        Play.forceWin();
        assertTrue("the match won: back to the pros", Play.at(MainMenuScreen.playScreen));
        assertEquals("the next pro unlocked", unlocked + 1, MainMenuScreen.unlockCounts[0]);
    }
}
