package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * A career round: working the lure (left/right) draws the shark in, stage by stage; at its third
 * stage it takes the catch (play-screen state 14, then 15 with its message; fire fishes on).
 */
public class SharkThreatTest {
    static final int LEFT = -3, RIGHT = -4;

    @Test
    public void workingTheLureBringsTheShark() throws Exception {
        Driver d = new Driver();
        d.newCareerRound();
        FishSimulation game = GameScreen.gameState;
        d.until(Driver.FIRE, "ready to cast", () -> game.state == 1);
        boolean[] taken = new boolean[1];
        for (int i = 0; i < 400 && !taken[0]; i++) {
            if (game.state == 1) {
                d.until(Driver.DOWN, "cast", () -> game.state > 1);
                d.e.waitFor(20000, () -> game.state != 2 && game.state != 3 && game.state != 4);
            } else if (game.state == 13 || game.state == 12) {
                d.e.press(Driver.FIRE, 100); // a lost fish: fish on
            } else if (game.state == 14 || game.state == 15) {
                taken[0] = true;
            } else {
                d.e.press(i % 2 == 0 ? LEFT : RIGHT, 20);
            }
            if (game.state == 14 || game.state == 15)
                taken[0] = true;
        }
        assertTrue("the shark takes the catch (state " + game.state + ")", taken[0]);
        assertTrue("its message waits for fire", d.e.waitFor(20000, () -> game.state == 15));
        d.until(Driver.FIRE, "fishing on", () -> game.state == 1);
    }
}
