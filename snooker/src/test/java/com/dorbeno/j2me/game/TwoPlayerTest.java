package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A two-player match: both players enter names, then the frame starts; the first turn's call (ball
 * in hand) is put on a line on the screen, two message lines above the play screen's message line.
 * The break, aimed as it starts, hits nothing: the referee calls a miss, 4 to the other player; his
 * shot at a red that hits it first and pots nothing is no foul, and the turn passes back. The
 * two-player table keeps a name that starts with a stored one as another player.
 */
public class TwoPlayerTest {

    @Test
    public void twoPlayerMatchStartsWithBothNames() throws Exception {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue("player one's name", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue("player two's name", Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals("two players", GameLogic.ePlayerVsPlayer, GameLogic.playerMode);
        assertTrue("the turn starts", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateStartShot));
        assertTrue("ball in hand", GameLogic.moveCueBall);
        java.lang.reflect.Field line = GameScreen.class.getDeclaredField("messageLine");
        line.setAccessible(true);
        int callY = line.getInt(null) - (ScreenStack.fontSmall.getFontHeight() << 1);
        assertTrue("the call line is on the screen: y " + callY, callY >= 0 && callY < emu.height);

        int breaker = GameLogic.playerTurn, other = 1 - breaker;
        Play.shoot(emu);
        assertTrue("the referee's call", emu.waitFor(60000, () -> GameScreen.game.currentState == GameLogic.stateFoul));
        assertEquals("a miss", GameLogic.cFoulMiss, GameLogic.foul);
        assertEquals("4 to the other player", 4, GameLogic.playerScore[other]);
        assertTrue("his turn", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim));
        assertEquals(other, GameLogic.playerTurn);
        GameLogic.ballPos[7][0] = -1000000;  // a red between the middle and corner pockets, the cue ball beside it
        GameLogic.ballPos[0][0] = 0;
        GameLogic.ballPos[7][1] = GameLogic.ballPos[0][1] = -1500000;
        GameScreen.fp_aim_dx = 16384;  // straight at the red and on to the side cushion
        Play.shoot(emu);
        assertTrue("the shot ends", emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        assertTrue("the turn passes back", Play.until(emu, Play.FIRE, () -> GameLogic.playerTurn == breaker));
        assertEquals("no foul", GameLogic.cFoulNone, GameLogic.foul);
        assertEquals("scores unchanged", 0, GameLogic.playerScore[breaker]);
        assertEquals(4, GameLogic.playerScore[other]);

        // The two-player table: a name that starts with a stored name is another player.
        FrontEnd.leaderboardEntries = 0;
        FrontEnd.instance.addMultiplayerScore("BOB", 1, 1);
        FrontEnd.instance.addMultiplayerScore("BOBBY", 1, 0);
        assertEquals("two players in the table", 2, FrontEnd.leaderboardEntries);
        assertEquals("BOB's games alone", 1, FrontEnd.leaderboardGames[0]);
    }
}
