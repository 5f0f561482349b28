package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The player's return as a player plays it: the bat moved under the ball (LEFT/RIGHT), the shot
 * key held while the shot charges: UP topspin, DOWN backspin, FIRE the smash; LEFT/RIGHT after
 * the hit set sidespin. The returns count toward the best rally.
 */
public class ShotTest {

    static int spinState() throws Exception {
        java.lang.reflect.Field f = MatchScreen.class.getDeclaredField("spinState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * Plays points until the player has returned the ball with the shot key held while charging,
     * and the after-hit key (LEFT or RIGHT) held then has turned GameLogic's sidespin its way.
     * Returns the topspin and swing power just after the return, and whether the smash showed.
     */
    static int[] returnWith(Emulator e, int shotKey, int afterKey) {
        int[] held = {0}; // the key held now
        int[] out = new int[3];
        int[] seen = {0}; // 1: the player hit with the shot key; 2: the after-hit key held
        int[] before = {0}; // the incoming ball's topspin
        assertTrue("a return with key " + shotKey, e.waitFor(30000, () -> {
            GameLogic l = Play.logic();
            int ss;
            try {
                ss = spinState();
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
            int want = 0;
            if (seen[0] == 2 && l.gameState == 2 && l.currentSide == 1) {
                if ((afterKey == Play.RIGHT ? l.spinVel[0] : -l.spinVel[0]) > 0) return true;
                want = afterKey;
            } else if (l.gameState == 2 && l.currentSide == 1 && seen[0] == 1 && MatchScreen.roundPoints >= 2) {
                if (l.spinVel[1] == 0 || GameLogic.swingPower == 0) { // struck before the bounce or uncharged: try again
                    seen[0] = 0;
                } else {
                    out[0] = l.spinVel[1] - before[0]; // the shot's own spin
                    out[1] = GameLogic.swingPower;
                    out[2] = MatchScreen.smashVisible && MatchScreen.ballHit ? 1 : 0;
                    seen[0] = 2;
                }
            } else if (l.gameState == 2 && l.currentSide == 0 && ss <= 1) {
                int dx = l.predictedPos[0] - l.playerPositions[0][0];
                want = dx < -8000 ? -3 : dx > 8000 ? Play.RIGHT : 0;
                seen[0] = 0;
            } else if (l.gameState == 2 && l.currentSide == 0 && ss == 2 && MatchScreen.roundPoints >= 1) {
                want = held[0] == 0 || held[0] == shotKey ? shotKey : 0; // the move key goes up first
                before[0] = l.spinVel[1];
                seen[0] = held[0] == shotKey ? 1 : 0;
            } else if (l.gameState != 2 && !(l.gameState == 1 && l.servingSide == 1)) {
                seen[0] = 0;
                if (held[0] == 0 && l.gameState != 3) e.press(Play.FIRE, 200); // ready, serve, point: on with FIRE
            }
            if (want != held[0]) {
                if (held[0] != 0) e.display().keyReleased(held[0]);
                if (want != 0) e.display().keyPressed(want);
                held[0] = want;
            }
            return false;
        }));
        if (held[0] != 0) e.display().keyReleased(held[0]);
        return out;
    }

    @Test
    public void topspinBackspinSmashAndSidespin() {
        Emulator e = Play.toMenu();
        Play.toMatch(e, 0);
        int[] top = returnWith(e, Play.UP, Play.RIGHT);
        assertTrue("topspin: " + top[0], top[0] > 0);
        assertTrue("the charge is the shot's power", top[1] > 0);
        int[] back = returnWith(e, Play.DOWN, -3); // sidespin to the left
        assertTrue("backspin: " + back[0], back[0] < 0);
        assertTrue("smash", returnWith(e, Play.FIRE, Play.RIGHT)[2] == 1);
        assertTrue("best rally", e.waitFor(20000, () -> {
            if (MatchScreen.bestScore >= 2) return true;
            if (Play.logic().gameState == 4) e.press(Play.FIRE, 200);
            return false;
        }));
    }
}
