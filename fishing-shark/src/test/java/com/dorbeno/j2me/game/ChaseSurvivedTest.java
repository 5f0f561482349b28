package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The shark chase survived: the arrow shown is pressed once each time the fin comes up, the boat
 * dashes away and the 25 s run out; the stage is cleared (its attempt used, the next stage open), saved,
 * and the result leads back to the stage map.
 */
public class ChaseSurvivedTest {
    @Test
    public void survivedChaseClearsTheStage() throws Exception {
        Driver d = new Driver();
        MainMenuScreen m = MainMenuScreen.instance;
        d.winFirstRound();
        d.until(Driver.FIRE, "chase", () -> ScreenStack.currentContainer == m.matchScreen);
        d.until(Driver.FIRE, "chase runs", () -> !ChaseScreen.inIntro);
        Object chase = m.matchScreen;
        long end = System.currentTimeMillis() + 45000;
        boolean dashed = false; // one dash each time the fin comes up, as a player would
        while (ChaseScreen.state == ChaseScreen.statePlaying && get(chase, "hitState") < 2
                && System.currentTimeMillis() < end) {
            if (get(chase, "finUp") == 0) {
                dashed = false;
            } else if (!dashed && get(chase, "hitState") == 0) {
                int side = get(chase, "finSide"), x = get(chase, "boatX");
                d.e.press(side == 0 ? -3 : side == 1 ? -4 : -2, 50);
                dashed = get(chase, "hitState") == 1 || get(chase, "boatX") > x;
            }
            Emulator.sleep(20);
        }
        assertEquals("survived", 2, ChaseScreen.state);
        assertEquals(1, ChaseScreen.savedStageAlt);
        assertEquals(2, ChaseScreen.attemptsB);
        assertEquals(3, ChaseScreen.livesLeft);
        // The save is written on a later tick of the game loop than the state change.
        d.e.waitFor(10000, () -> { int[] s = saved(); return s != null && s[2] == 1 && s[5] == 2; });
        int[] saved = saved();
        assertTrue("saved", saved != null);
        assertEquals("stage saved", 1, saved[2]);
        assertEquals("attempts saved", 2, saved[5]);
        d.until(Driver.FIRE, "stage map", () -> ChaseScreen.state == 0);
        assertTrue(ScreenStack.currentContainer == m.matchScreen && ChaseScreen.currentStage == 1);

        // Every stage open (set: test shortcut), stage 0 played again and its chase survived (its
        // clock run down): the later stages stay open.
        ChaseScreen.attemptsB = 0;
        ChaseScreen.savedStageAlt = 0;
        d.until(Driver.FIRE, "fishing again", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object win = Driver.field(GameScreen.class, "helpView");
        d.until(Driver.DOWN, "force win", () -> GameScreen.currentFish.getSelected() == win);
        d.until(Driver.FIRE, "round over", () -> GameScreen.gameState.state == 10);
        d.until(Driver.FIRE, "chase again", () -> ScreenStack.currentContainer == m.matchScreen);
        d.until(Driver.FIRE, "chase runs again", () -> !ChaseScreen.inIntro);
        java.lang.reflect.Field clock = ChaseScreen.class.getDeclaredField("roundTimer");
        clock.setAccessible(true);
        for (int i = 0; i < 50 && ChaseScreen.state != 2; i++) {
            clock.set(chase, 1);
            Emulator.sleep(50);
        }
        assertEquals("survived again", 2, ChaseScreen.state);
        assertEquals("stages still open", 0, ChaseScreen.attemptsB);
    }

    /** The first six ints of the front end's save, or null while there is none. */
    private static int[] saved() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("frontEnd")[0]));
            int[] saved = new int[6];
            for (int i = 0; i < saved.length; i++)
                saved[i] = in.readInt();
            return saved;
        } catch (Exception notYet) {
            return null;
        }
    }

    private static int get(Object chase, String name) throws Exception {
        java.lang.reflect.Field f = ChaseScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(chase);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }
}
