package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Quick match against the computer, chosen through the menus (difficulty, frames, shot clock,
 * game type, name, opponent); at the player's first turn a red is put at the left middle pocket
 * with the cue ball behind it and shot in: no foul, 1 point, and the player goes on to a colour.
 */
public class QuickMatchTest {

    @Test
    public void aRedPottedScoresOneAndThePlayerGoesOnToAColour() {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        assertEquals("against the computer", GameLogic.ePlayerVsCpu, GameLogic.playerMode);
        for (int i = 0; i < 20 && !(GameScreen.game.currentState == GameLogic.stateAim && !GameLogic.aiPlayer); i++) {
            emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot);  // the computer may break
            emu.press(Play.FIRE, 700);
        }
        assertTrue("the player aims", GameScreen.game.currentState == GameLogic.stateAim && !GameLogic.aiPlayer);
        int player = GameLogic.playerTurn, score = GameLogic.playerScore[player], red = 7;
        while ((GameLogic.inplay & (1 << red)) == 0) red++;
        GameScreen.game.resetBalls();  // the balls back on their spots, then the red before the pocket
        GameLogic.ballPos[red][0] = -Geometry.cMiddlePocketX + 3 * Geometry.cBallDiameter;
        GameLogic.ballPos[red][1] = GameLogic.ballPos[0][1] = 0;
        GameLogic.ballPos[0][0] = GameLogic.ballPos[red][0] + 4 * Geometry.cBallDiameter;
        GameScreen.fp_aim_dx = 16384;  // a quarter turn: straight at the red and the pocket
        Play.shoot(emu);
        assertTrue("the shot ends", emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        assertEquals("no foul", GameLogic.cFoulNone, GameLogic.foul);
        assertEquals("the red scores 1", score + 1, GameLogic.playerScore[player]);
        assertEquals("the player stays on", player, GameLogic.playerTurn);
        assertTrue("on a colour", GameLogic.onColourBall);
    }
}
