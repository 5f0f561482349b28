package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Quick game on the first lake (stage 0): a cast, a fish takes the lure, the strike (down) in its
 * bite window hooks it, reeling (fire, easing off on the shown arrow when the line is tight)
 * brings it up (the rod bent by the fish) without breaking the line's drawing, and it lands as a catch.
 */
public class CatchTest {
    static final int LEFT = -3, RIGHT = -4;

    @Test
    public void aStrikeAtABiteHooksTheFishAndReelingLandsIt() throws Exception {
        Driver d = new Driver();
        FishSimulation game = hook(d);
        assertTrue("the fight starts from the fish's weight on the line", game.getTensionMax() > 0);
        // in the fight the rod bends with the fish (4.0 and more)
        assertTrue("rod bent in the fight", d.e.waitFor(20000, () -> game.state == 6
                && (Integer) field(GameApp.gameScreen, "aimY") >= 0x40000));
        for (int i = 0; i < 300 && game.state == 6; i++) {
            if ((Integer) field(game, "tension") > 0x8000) {
                int[] keys = { Driver.DOWN, RIGHT, LEFT };
                d.e.press(keys[game.buttonGroup], 150); // ease off: tap the shown arrow
            } else {
                d.e.display().keyPressed(Driver.FIRE); // reel
                Emulator.sleep(250);
                d.e.display().keyReleased(Driver.FIRE);
                Emulator.sleep(50);
            }
        }
        assertTrue("reeled in, not broken or lost (state " + game.state + ")", d.e.waitFor(30000, () -> game.state == 8));
        assertTrue("the catch counts", GameScreen.blinkPhase > 0 && GameScreen.cursorX > 0);
        // reeling turns the reel sprite's frames (0-7), not the line's node count
        int nodes = ((int[]) Driver.field(GameScreen.class, "lineNodeX")).length;
        assertEquals("line nodes after reeling", nodes, Driver.field(GameScreen.class, "lineNodeCount"));
    }

    /** A quick game on the first lake to a hooked fish (the fight, state 6). */
    static FishSimulation hook(Driver d) throws Exception {
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        assertEquals("first lake", 0, ChaseScreen.currentStage);
        FishSimulation game = GameScreen.gameState;
        for (int attempt = 0; attempt < 4 && game.state != 6; attempt++) {
            if (game.state == 13) // missed: back to the lure in the water
                d.until(Driver.FIRE, "fishing on", () -> game.state == 5);
            if (game.state != 5) {
                d.until(Driver.FIRE, "ready to cast", () -> game.state == 1);
                d.until(Driver.DOWN, "cast", () -> game.state > 1);
                assertTrue("lure in the water", d.e.waitFor(20000, () -> game.state == 5));
            }
            for (int i = 0; i < 100 && game.targetIndex == -1 && game.state == 5; i++) {
                for (int f = 0; f < game.count; f++) { // the fish swim up to the lure (test shortcut)
                    game.positions[f][0] = GameScreen.bodyPos[0];
                    game.positions[f][1] = GameScreen.bodyPos[1] - 98304; // 1.5 short of it
                    game.angle[f] = 0x400000;                              // facing it
                    ((int[][]) field(game, "velocity"))[f][0] = 0;
                    ((int[][]) field(game, "velocity"))[f][1] = 32768;
                    ((int[]) field(game, "delay"))[f] = 0;
                }
                Emulator.sleep(50);
            }
            assertTrue("a bite", game.targetIndex != -1 || game.state != 5);
            if (!d.e.waitFor(20000, () -> game.isHooked() || game.state != 5))
                continue;
            if (game.isHooked())
                d.e.press(Driver.DOWN, 300); // strike
            d.e.waitFor(3000, () -> game.state != 5);
        }
        assertEquals("hooked: the fight", 6, game.state);
        return game;
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
