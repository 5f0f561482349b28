package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.GameScreen;

/**
 * The match played with keys, frame by frame: trick (stamina and super bars), jump shot held and
 * released at the meter's low point (three points from outside, two from inside), dunk (one point),
 * steal, a full super bar's extra dunk; the computer opponent takes the ball and scores on its own.
 */
public class MovesTest {
    private Emulator e;
    private GameScreen g;
    private boolean blocked;
    private int held;
    private int pace = 30;

    @Test
    public void movesAndScoring() {
        e = Play.toMainMenu();
        g = Play.toMatch(e);
        Play.stepFrames();
        assertTrue("the computer picks up the ball and scores", Play.step(6000, () -> g.lapScores[1] > 0));
        assertTrue("three points from outside", scores(3, 110, 145));
        assertTrue("steal", steal());

        ownBall();
        for (int i = 0; i < 5 && g.jumpPower[0] == 0; i++) { // UP twice quickly
            tap(Play.UP);
            tap(Play.UP);
            Play.step(20, () -> g.jumpPower[0] > 0);
        }
        assertEquals("trick", 8, g.currentAction);
        assertEquals("super bar", 15, g.jumpPower[0] >> 16);
        assertTrue("stamina", g.energy[0] >> 16 < 100);

        assertTrue("two points from inside", scores(2, 132, 107));
        assertTrue("dunk: one point", scores(1, 132, 88));

        // tricks fill the super bar; with it full, fire twice during a dunk adds a dunk
        for (int i = 0; i < 60 && g.jumpPower[0] < 100 << 16; i++) {
            ownBall();
            Play.step(300, () -> g.energy[0] > 20 << 16 && g.currentAction >= 30);
            tap(i % 2 == 0 ? Play.LEFT : Play.RIGHT);
            tap(i % 2 == 0 ? Play.LEFT : Play.RIGHT);
            Play.step(20);
        }
        assertEquals("full super bar", 100, g.jumpPower[0] >> 16);
        int before = g.lapScores[0];
        assertTrue("super dunk", scores(1, 132, 88, () -> {
            for (int i = 0; i < 5 && g.bumpCount == 0 && g.currentAction == 24; i++) {
                tap(Play.FIRE);
                Play.step(3);
            }
        }));
        assertTrue("one dunk more", Play.step(300, () -> g.lapScores[0] == before + 2));
        assertTrue("the super bar spent", Play.step(300, () -> g.jumpPower[0] >> 16 == 25));

        // a key pressed and let go between two frames still counts as pressed: LEFT twice so, a trick
        for (int i = 0; i < 5 && g.currentAction != 10 && g.currentAction != 11; i++) {
            ownBall();
            Play.step(300, () -> g.energy[0] > 20 << 16 && g.currentAction >= 30);
            for (int k = 0; k < 2; k++) {
                e.display().keyPressed(Play.LEFT);
                e.display().keyReleased(Play.LEFT);
                Play.step(1);
            }
        }
        assertTrue("quick taps: trick", g.currentAction == 10 || g.currentAction == 11);
    }

    private boolean scores(int points, int x, int y) {
        return scores(points, x, y, () -> { });
    }

    /**
     * Walks to (x, y) with the ball and shoots (holding fire, released at the meter's low point),
     * plays then, and tells whether the player scored the points.
     */
    private boolean scores(int points, int x, int y, Runnable then) {
        for (int attempt = 0; attempt < 8; attempt++) {
            ownBall();
            for (int i = 0; i < 300 && g.actionIndex == 0 && (Math.abs((g.posX[0] >> 16) - x) > 2 || Math.abs((g.posY[0] >> 16) - y) > 2); i++) {
                toward(x, y);
            }
            hold(0);
            int[] before = g.lapScores.clone();
            if (g.actionIndex != 0) {
                continue;
            }
            e.display().keyPressed(Play.FIRE); // held at a device's pace (35 ms a frame): jump, power meter
            Play.step(10, pace, () -> g.currentAction >= 21 && g.currentAction <= 24);
            int[] ms = {0, 1};
            Play.step(g.currentAction == 24 ? 0 : 40, pace, () -> {
                ms[0] += Application.lastFrameTime;
                return ms[1]++ > 0 && g.guardPush <= 5 << 15 || g.phase != 0;
            });
            e.display().keyReleased(Play.FIRE);
            if (ms[1] > 2) {
                pace = Math.max(0, Math.min(60, pace + 35 - ms[0] / ms[1]));
            }
            then.run();
            Play.step(600, () -> g.lapScores[0] != before[0] || g.lapScores[1] != before[1] || g.actionIndex == 1 && g.phase == 0);
            if (g.lapScores[0] - before[0] == points) {
                return true;
            }
        }
        return false;
    }

    /** The computer has the ball: the player walks up to it and presses fire until it is his. */
    private boolean steal() {
        for (int i = 0; i < 3000 && !(g.actionIndex == 0 && g.currentAction >= 17 && g.currentAction <= 20); i++) {
            int dx = (g.posX[1] - g.posX[0]) >> 16, dy = (g.posY[1] - g.posY[0]) >> 16;
            if (g.phase != 0 || g.actionIndex == 0) { // a shot in the air, a loose ball, or the player's ball: shot away
                hold(0);
                tap(Play.FIRE);
            } else if (Math.abs(dx) < 15 && Math.abs(dy) < 15) {
                hold(0);
                tap(Play.FIRE);
            } else {
                toward(g.posX[1] >> 16, g.posY[1] >> 16);
            }
        }
        hold(0);
        return g.actionIndex == 0 && g.currentAction >= 17 && g.currentAction <= 20;
    }

    /** Waits for the player's ball, going after it when it lies loose or the computer keeps it. */
    private void ownBall() {
        java.util.function.BooleanSupplier own = () -> g.actionIndex == 0 && g.phase == 0 && g.cooldown == 0
                && (g.currentAction <= 3 || g.currentAction >= 30);
        for (int i = 0; i < 3000 && !own.getAsBoolean(); i++) {
            if (g.phase == 3) {
                toward(g.targetX >> 16, g.targetY >> 16);
            } else if (i > 600 && g.actionIndex == 1 && g.phase == 0) { // the computer keeps it: go and steal it
                toward(g.posX[1] >> 16, g.posY[1] >> 16);
                tap(Play.FIRE);
            } else {
                hold(0);
                Play.step(1);
            }
        }
        hold(0);
        assertTrue("the player's ball", own.getAsBoolean());
    }

    /** Steps toward (x, y) along the wider gap, or along the other one when that way is blocked. */
    private void toward(int x, int y) {
        int dx = x - (g.posX[0] >> 16), dy = y - (g.posY[0] >> 16), at = g.posX[0] + g.posY[0];
        boolean across = Math.abs(dx) > Math.abs(dy) != blocked && dx != 0 || dy == 0;
        hold(across ? (dx > 0 ? Play.RIGHT : Play.LEFT) : (dy > 0 ? Play.DOWN : Play.UP));
        Play.step(2);
        blocked = at == g.posX[0] + g.posY[0] && !blocked;
    }


    /**
     * Holds one arrow key (none: 0), at least 14 frames after a change: a key let go and pressed
     * again within 12 frames makes a trick, and a key let go counts as pressed in its frame.
     */
    private void hold(int key) {
        if (key != held) {
            if (held != 0) {
                e.display().keyReleased(held);
            }
            if (key != 0) {
                e.display().keyPressed(key);
            }
            held = key;
            Play.step(14);
        }
    }


    private void tap(int key) {
        e.display().keyPressed(key);
        Play.step(1);
        e.display().keyReleased(key);
        Play.step(1);
    }
}
