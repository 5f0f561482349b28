package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.Button;
import unnamed.ButtonPanel;
import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.HuntSim;
import unnamed.Screen;

/**
 * Practice targets and clay, played by touch on the pad: each starts from the practice menu
 * straight into the round (level 0, no arcade briefing), targets keep the view centred while the aim moves, clay lets the view follow it; a shot; the
 * clock ends the round and fire goes back to the practice menu. (No code in 019 spawns a target
 * or a clay: see the README.)
 */
public class PracticeTargetsTest {
    static final int LEFT_X = 20, MID_X = 120, FIRE_Y = 320 + 45, DOWN_Y = 320 + 75;

    @Test
    public void targetsAndClayByTouch() throws Exception {
        Emulator e = Play.toMenu();
        choose(e, "PRACTICE", () -> title().equals("PRACTICE"));
        play(e, "FAR TARGETS", 1);
        play(e, "CLAY", 2);
    }

    private static void play(Emulator e, String line, int mode) throws Exception {
        choose(e, line, () -> Screen.active == GameApp.game);
        assertEquals(mode, GameEngine.practiceMode);
        assertEquals("level 0: no arcade briefing", 0, GameEngine.arcadeLevel);
        assertEquals("prop lanes only for clay", mode == 2, GameEngine.lanePositions[0] != null);
        assertTrue("the round runs", e.waitFor(20000, () -> {
            if (GameEngine.logic.phase == 2) return true;
            e.touch(MID_X, FIRE_Y, 300);
            return false;
        }));

        int[] aim = new int[2];
        assertTrue("aimed left", e.waitFor(5000, () -> {
            e.touch(LEFT_X, DOWN_Y, 100);
            Play.onGameThread(e, () -> {
                aim[0] = ((int[]) get("aimBase"))[0];
                aim[1] = (Integer) get("panX");
            });
            return aim[0] < 32768;
        }));
        assertEquals(mode == 1 ? "the view stays centred" : "the view follows the aim", mode == 1 ? 32768 : aim[0], aim[1]);

        HuntSim sim = GameEngine.logic;
        int rounds = sim.roundsInClip[sim.currentSlot];
        assertTrue("a shot", e.waitFor(5000, () -> {
            if (sim.roundsInClip[sim.currentSlot] < rounds) return true;
            e.touch(MID_X, FIRE_Y, 300);
            return false;
        }));

        Play.onGameThread(e, () -> GameEngine.timeLeftMs = 1);
        assertTrue("time up", e.waitFor(3000, () -> sim.phase == 3 && GameEngine.endReason == 1));
        assertTrue("back to practice", e.waitFor(5000, () -> {
            if (Screen.active == FrontEnd.instance) return true;
            e.touch(MID_X, FIRE_Y, 400);
            return false;
        }));
        assertEquals("PRACTICE", title());
    }

    /** Touches down on the pad until the line is selected, then fire until done holds. */
    private static void choose(Emulator e, String line, BooleanSupplier done) {
        assertTrue(line, e.waitFor(15000, () -> {
            if (done.getAsBoolean()) return true;
            ButtonPanel panel = FrontEnd.instance.menuItems;
            boolean on = ((Button) panel.buttons.elementAt(panel.selectedIndex)).label.text.equals(line);
            e.touch(MID_X, on ? FIRE_Y : DOWN_Y, on ? 500 : 250);
            return false;
        }));
    }

    private static String title() {
        return ((Button) FrontEnd.instance.menuItems.buttons.elementAt(0)).label.text;
    }

    private static Object get(String name) {
        try {
            java.lang.reflect.Field field = GameEngine.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
