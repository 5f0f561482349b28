package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * A career round: once working the lure has drawn the shark (its threat stage 0 or more), its fin
 * swims (at the speed the play screen is built with); at the third stage the shark takes the catch
 * and the line sinks (state 14, its time and steps) to the message (state 15), with no more keys.
 */
public class FinTest {
    static final int LEFT = -3, RIGHT = -4;

    static int stage() { return (Integer) Driver.field(GameScreen.class, "catchStage"); }
    static int finX() { return ((int[]) Driver.field(GameScreen.class, "flyerPos"))[0]; }

    @Test
    public void theFinSwims() throws Exception {
        Driver d = new Driver();
        d.newCareerRound();
        FishSimulation game = GameScreen.gameState;
        d.until(Driver.FIRE, "ready to cast", () -> game.state == 1);
        java.util.Set<Integer> xs = new java.util.HashSet<>();
        for (int i = 0; i < 600 && stage() < 3 && game.state != 14 && game.state != 15; i++) {
            if (game.state == 1) {
                d.until(Driver.DOWN, "cast", () -> game.state > 1);
                d.e.waitFor(20000, () -> game.state != 2 && game.state != 3 && game.state != 4);
            } else if (game.state == 13 || game.state == 12) {
                d.e.press(Driver.FIRE, 100);
            } else {
                if (stage() >= 0 && xs.size() < 2)
                    for (int k = 0; k < 10 && stage() >= 0; k++) {
                        xs.add(finX());
                        d.e.waitFor(50, () -> false);
                    }
                d.e.press(i % 2 == 0 ? LEFT : RIGHT, 20);
            }
        }
        assertTrue("the fin moves (positions " + xs + ")", xs.size() >= 2);
        assertTrue("the shark's third stage (stage " + stage() + ")", stage() >= 3 || game.state >= 14);
        assertTrue("the line sinks to the message (state " + game.state + ")", d.e.waitFor(20000, () -> game.state == 15));
    }
}
