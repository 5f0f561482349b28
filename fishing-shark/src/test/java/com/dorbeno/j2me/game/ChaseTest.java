package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/**
 * A career round won (the in-game "force win" cheat after the 1-3-7-9 code) leads to the shark
 * chase: its intro, then the 25 s chase with three lives and the stage's attempts, its pause menu,
 * and its end when the shark catches the boat: a life lost and the chase again; the last life
 * lost leads back to the stage map with the stage not cleared.
 */
public class ChaseTest {
    @Test
    public void wonRoundLeadsToTheChase() throws Exception {
        Driver d = new Driver();
        MainMenuScreen m = MainMenuScreen.instance;
        d.winFirstRound();
        assertTrue("won", FishSimulation.playerTotal > FishSimulation.opponentTotal);
        d.until(Driver.FIRE, "chase", () -> ScreenStack.currentContainer == m.matchScreen);
        assertEquals(ChaseScreen.statePlaying, ChaseScreen.state);
        assertEquals(3, ChaseScreen.livesLeft);
        assertEquals(3, ChaseScreen.attempts);
        assertTrue(ChaseScreen.inIntro);
        d.until(Driver.FIRE, "chase runs", () -> !ChaseScreen.inIntro);
        d.until(Driver.RIGHT_SOFT, "chase paused", () -> GameScreen.gameMode == 1);
        d.until(Driver.FIRE, "chase resumed", () -> GameScreen.gameMode == 0);
        assertTrue("caught", d.e.waitFor(20000, () -> Driver.field(ChaseScreen.class, "hitState").equals(2)));
        d.until(Driver.FIRE, "a life lost", () -> ChaseScreen.livesLeft == 2);
        assertTrue("chase again", ChaseScreen.inIntro && ChaseScreen.state == ChaseScreen.statePlaying);
        ChaseScreen.livesLeft = 0; // the last life
        d.until(Driver.FIRE, "chase runs again", () -> !ChaseScreen.inIntro);
        assertTrue("caught again", d.e.waitFor(30000, () -> Driver.field(ChaseScreen.class, "hitState").equals(2)));
        d.until(Driver.FIRE, "back to the stage map", () -> ChaseScreen.state == 0);
        assertEquals(3, ChaseScreen.livesLeft);
        assertEquals("stage not cleared", 3, ChaseScreen.attemptsB);
        assertEquals(0, ChaseScreen.savedStageAlt);
    }
}
