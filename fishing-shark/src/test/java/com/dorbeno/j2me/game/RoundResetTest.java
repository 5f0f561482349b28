package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

/** A new quick game starts its catch-bonus round at 1, even when the last game was left within its round clock. */
public class RoundResetTest {
    @Test
    public void aNewQuickGameStartsAtRoundOne() throws Exception {
        Driver d = new Driver();
        FishSimulation.round = 3; // as left by an earlier quick game whose round clock still ran
        java.lang.reflect.Field t = FishSimulation.class.getDeclaredField("timeLeft");
        t.setAccessible(true);
        t.setInt(null, 40 << 16);
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        assertEquals("round after a new game's reset", 1, FishSimulation.round);
    }
}
