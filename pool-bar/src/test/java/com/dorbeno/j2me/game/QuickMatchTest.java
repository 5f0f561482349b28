package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Quick match: START, QUICK MATCH, UK 8-ball, the first opponent; at the table the player aims,
 * sets spin and power and breaks; the shot is judged when the balls rest, and the computer plays
 * its turn.
 */
public class QuickMatchTest {
    static String nameLabel() {
        try {
            java.lang.reflect.Field f = TournamentScreen.class.getDeclaredField("nameLabel");
            f.setAccessible(true);
            return ((unnamed.Label) f.get(GameMainScreen.levelScreen)).text;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opponentPickedBreakPlayedComputerAnswers() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen);
        // the opponent screen names the game type picked (the first: US 8-ball), not the last one played
        assertEquals(1, GameScreen.gameMode);
        assertTrue("the game type shown", emu.waitFor(20000, () -> GameScreen.getOptionName(0, 1).equals(nameLabel())));
        // fire confirms the opponent
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        // the play screen names the opponent picked (not the player, team 0)
        assertEquals("the opponent at the table", TournamentScreen.selectedTeam, Match.opponentIdx);
        assertTrue(Match.opponentIdx != 0);
        // aim (1), spin (2), power (3), then the shot (4)
        Play.until(emu, Play.KEY5, () -> Match.phase == 4);
        assertTrue("shot judged", emu.waitFor(40000, () -> Match.phase == 5));
        assertTrue("the break met the rack", Match.hitBall);
        // the player shoots until the turn passes to the computer, whose turn the HUD shows as "thinking..."
        long end = System.currentTimeMillis() + 240000;
        while (!(Match.phase == 5 && Match.currentPlayer == 1 && !Match.isMoving()) && System.currentTimeMillis() < end) {
            if (Match.currentPlayer == 0 && !Match.isMoving() && Match.phase != 4) {
                emu.press(Play.KEY5, 300);
            } else {
                Emulator.sleep(200);
            }
        }
        assertTrue("the computer's turn", Match.phase == 5 && Match.currentPlayer == 1);
        assertTrue("thinking...", Match.thinking);
        Play.until(emu, Play.KEY5, () -> Match.phase != 5);
        assertTrue("the computer's shot is judged", emu.waitFor(40000, () -> Match.phase == 5 && !Match.isMoving()));
    }
}
