package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The computer's return: the shot its chooser picks (spin, lob, sidespin) is the shot it charges
 * and plays, and a curling shot bends toward the side its chooser aimed at.
 */
public class ComputerTest {

    static int[] field(String name) {
        try {
            java.lang.reflect.Field f = MatchScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return (int[]) f.get(null);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    @Test
    public void theComputerPlaysTheShotItPicks() {
        Emulator e = Play.toMenu();
        // A curl bends only once the charge is full before the ball comes (MatchScreen.updateComputer):
        // opponent 9 charges fast enough for most of its curling picks, where opponent 2 got there
        // in few, so some matches showed none for minutes.
        Play.toMatch(e, 9);
        boolean[] seen = new boolean[2]; // a picked shot charged; a curl bent
        boolean both = e.waitFor(300000, () -> {
            GameLogic l = Play.logic();
            if (l.gameState == 2 || l.gameState == 3) { // the pick shows while it charges, the curl until the next pick or serve
                seen[0] |= field("spinMode")[1] != 0;
                seen[1] |= field("spinAngles")[1] != 0;
                int dx = l.predictedPos[0] - l.playerPositions[0][0];
                if (l.gameState == 2 && l.currentSide == 0 && l.phase >= 0 && Math.abs(dx) > GameLogic.reachRange / 2) {
                    e.press(dx < 0 ? -3 : Play.RIGHT, 0); // the bat to the ball: a return gives the computer another shot
                }
            } else if (!(l.gameState == 1 && l.servingSide == 1)) {
                e.press(Play.FIRE, 200); // ready, serve, point: on with FIRE
            }
            return seen[0] && seen[1];
        });
        assertTrue("picked shot " + seen[0] + ", curl " + seen[1], both);
    }
}
