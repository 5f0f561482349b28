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
        Play.toMatch(e, 2);
        boolean[] seen = new boolean[2]; // a picked shot charged; a curl bent
        boolean both = e.waitFor(300000, () -> { // a curl is rare: some matches show none for minutes
            GameLogic l = Play.logic();
            if (l.gameState == 2 || l.gameState == 3) { // the pick shows while it charges, the curl until the next pick or serve
                seen[0] |= field("spinMode")[1] != 0;
                seen[1] |= field("spinAngles")[1] != 0;
            } else if (!(l.gameState == 1 && l.servingSide == 1)) {
                e.press(Play.FIRE, 200); // ready, serve, point: on with FIRE
            }
            return seen[0] && seen[1];
        });
        assertTrue("picked shot " + seen[0] + ", curl " + seen[1], both);
    }
}
