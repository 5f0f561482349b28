package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class QuickMatchTest {

    @Test
    public void characterSelectBullOffThrowsAndTheLeg() {
        Play play = new Play();
        play.chooseMode(1, 0);
        assertEquals(0, FrontEnd.gameMode);
        assertTrue(ScreenManager.currentScreen == FrontEnd.gameScreen);
        play.pickCharacters(1);
        DartsGameScreen game = GameApp.progress;
        // who throws first: the bull-off
        assertEquals(3, game.state);
        assertTrue(game.playerA instanceof LevelState);
        assertTrue(play.emulator.waitFor(30000, () -> DartboardPlayer.phase == 1));
        assertEquals(0, DartboardPlayer.playerIndex);
        // the aim: arrows move it, fire starts the accuracy ring, the right soft key cancels it
        int aimX = DartboardPlayer.aimX;
        play.emulator.display().keyPressed(Play.LEFT);
        boolean moved = play.emulator.waitFor(400, () -> DartboardPlayer.aimX != aimX);
        play.emulator.display().keyReleased(Play.LEFT);
        assertTrue(moved);
        play.until(() -> DartboardPlayer.aimState == 1, Play.FIRE);
        assertEquals(1, DartboardPlayer.aimState);
        play.until(() -> DartboardPlayer.aimState == 0, Play.SOFT_RIGHT);
        assertEquals(0, DartboardPlayer.aimState);
        play.until(() -> DartboardPlayer.aimState == 1, Play.FIRE);
        play.until(() -> DartboardPlayer.phase > 1 || DartboardPlayer.playerIndex == 1, Play.FIRE);
        assertTrue("thrown", DartboardPlayer.phase > 1 || DartboardPlayer.playerIndex == 1);
        // the computer throws its bull dart by itself, then the leg of 501 starts
        assertTrue("leg", play.playUntil(90000, () -> game.state == 4));
        assertTrue(game.playerB instanceof X01Match);
        assertTrue(play.playUntil(60000, () -> DartboardPlayer.roundsWon[0] < 501 || DartboardPlayer.roundsWon[1] < 501));
        assertTrue(DartboardPlayer.roundsWon[0] <= 501 && DartboardPlayer.roundsWon[1] <= 501);
        // the scoring rules, on the player's own turn (aiming, nothing thrown yet)
        assertTrue(play.emulator.waitFor(60000, () -> DartboardPlayer.playerIndex == 0 && DartboardPlayer.phase == 1));
        X01Match x01 = (X01Match) game.playerB;
        DartboardPlayer.pendingThrow = 0;
        x01.dartsThrown = 0;
        // checkout hint: 40 is double 20, one dart
        DartboardPlayer.roundsWon[0] = 40;
        int checkout = x01.findCheckoutIndex();
        assertEquals(40, DartsGameScreen.dartScores[0][checkout]);
        assertEquals(1, DartsGameScreen.dartCounts[checkout]);
        // bust: the bull (50) on 40 left scores nothing and ends the visit
        x01.dartPos[0] = x01.dartPos[1] = 0;
        x01.onBeforeThrow();
        assertEquals(0, DartboardPlayer.pendingThrow);
        assertEquals(0, x01.dartsLeft);
        assertEquals(40, DartboardPlayer.roundsWon[0]);
        // checkout: the bull on 50 left wins the leg
        DartboardPlayer.roundsWon[0] = 50;
        x01.dartsThrown = 0;
        x01.onBeforeThrow();
        assertEquals(0, DartboardPlayer.roundsWon[0]);
    }
}
