package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/**
 * A career round won (the in-game "force win" cheat after the 1-3-7-9 code) leads to the shark
 * chase: its intro, then the 25 s chase with three lives and the stage's attempts.
 */
public class ChaseTest {
    @Test
    public void wonRoundLeadsToTheChase() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("restartItem"));
        d.e.press(Driver.LEFT_SOFT, 1500);
        d.e.press(Driver.FIRE, 1500);
        assertTrue(d.showing(GameApp.gameScreen, 3000));
        d.e.press(Driver.FIRE, 500);
        for (int key : new int[] { 42, 35, 49, 51, 55, 57 })
            d.e.press(key, 100);
        d.e.press(Driver.RIGHT_SOFT, 500);
        assertEquals(1, GameScreen.gameMode);
        for (int i = 0; i < 6 && GameScreen.currentFish.getSelected() != Driver.field(GameScreen.class, "helpView"); i++)
            d.e.press(Driver.DOWN, 200);
        d.e.press(Driver.FIRE, 1000);
        assertTrue("won", FishSimulation.playerTotal > FishSimulation.opponentTotal);
        assertTrue("round over", d.e.waitFor(5000, () -> GameScreen.gameState.state == 10));
        d.e.press(Driver.FIRE, 1500);
        assertTrue(d.showing(MainMenuScreen.instance.matchScreen, 3000));
        assertEquals(ChaseScreen.statePlaying, ChaseScreen.state);
        assertEquals(3, ChaseScreen.livesLeft);
        assertEquals(3, ChaseScreen.attempts);
        assertTrue(ChaseScreen.inIntro);
        d.e.press(Driver.FIRE, 1000);
        assertTrue("chase runs", !ChaseScreen.inIntro);
    }
}
