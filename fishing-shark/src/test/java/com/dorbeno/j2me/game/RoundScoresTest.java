package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.test.Emulator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A career round against the computer angler: its catches go into no score table; the shark
 * takes the player's catch (his total and catch list), not the computer's total; at the round's
 * end (the "force win" cheat: six fish for the player, three for the computer) the player's
 * total enters table 0 once and table 1 holds his own fish only, each once.
 */
public class RoundScoresTest {
    static final int LEFT = -3, RIGHT = -4;

    @Test
    public void roundTotalsAndTables() throws Exception {
        Driver d = new Driver();
        d.newCareerRound();
        FishSimulation game = GameScreen.gameState;
        HiScoreTable t = GameApp.hiscoreTable;
        String name = GameScreen.playerName;
        int[] table1 = scores(t, 1);

        // the computer angler's catches (its clock cut short: a test shortcut), one heavy enough
        // to rank in table 1; then its next catch is held back
        for (int i = 0; i < 10 && max(FishSimulation.catches[1]) <= t.getScore(1, 4); i++) {
            int before = FishSimulation.opponentTotal;
            assertTrue("the computer's catch", d.e.waitFor(20000, () -> {
                set(game, "spawnTimer", 0);
                return FishSimulation.opponentTotal > before;
            }));
        }
        set(game, "spawnTimer", 600 << 16);
        Emulator.sleep(500);
        set(game, "spawnTimer", 600 << 16); // again, past a frame that read the 0
        int cpu = FishSimulation.opponentTotal;
        assertTrue("the computer's fish would rank", max(FishSimulation.catches[1]) > t.getScore(1, 4));
        assertArrayEquals("the computer's fish are not in table 1", table1, scores(t, 1));
        assertEquals("nor in table 0", 0, named(t, 0, name).size());

        // the shark takes the catch
        d.until(Driver.FIRE, "ready to cast", () -> game.state == 1);
        for (int i = 0; i < 400 && game.state != 14 && game.state != 15; i++) {
            if (game.state == 1) {
                d.until(Driver.DOWN, "cast", () -> game.state > 1);
                d.e.waitFor(20000, () -> game.state != 2 && game.state != 3 && game.state != 4);
            } else if (game.state == 13 || game.state == 12) {
                d.e.press(Driver.FIRE, 100); // a lost fish: fish on
            } else if (game.state != 14 && game.state != 15) {
                d.e.press(i % 2 == 0 ? LEFT : RIGHT, 20);
            }
        }
        assertTrue("the shark takes the catch (state " + game.state + ")", d.e.waitFor(20000, () -> game.state == 15));
        assertEquals("the player's total taken", 0, FishSimulation.playerTotal);
        assertEquals("his catch list taken", 0, FishSimulation.sum(FishSimulation.catches[0]));
        assertEquals("the computer's total kept", cpu, FishSimulation.opponentTotal);
        d.until(Driver.FIRE, "fishing on", () -> game.state == 1);

        // the round's end
        for (int key : new int[] { 42, 35, 49, 51, 55, 57 })
            d.e.press(key, 100);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object win = Driver.field(GameScreen.class, "helpView");
        d.until(Driver.DOWN, "force win", () -> GameScreen.currentFish.getSelected() == win);
        d.until(Driver.FIRE, "round over", () -> game.state == 10);
        int player = FishSimulation.playerTotal;
        // the computer's three heaviest are the cheat's three (48-160 against its 16-32 before)
        assertEquals("the round's computer total", cpu + FishSimulation.sum(FishSimulation.catches[1]), FishSimulation.opponentTotal);
        List<Integer> top = named(t, 0, name);
        assertEquals("table 0: the round's total once", 1, top.size());
        assertEquals((Integer) player, top.get(0));
        List<Integer> fish = named(t, 1, name);
        int sum = 0;
        for (int w : fish)
            sum += w;
        assertTrue("table 1: the player's fish only (" + fish + ", total " + player + ")", sum <= player);
        for (int w : FishSimulation.catches[0]) // his three heaviest rank above all but 147 and 88
            assertTrue("table 1 holds his " + w + " once (" + fish + ")", fish.remove((Integer) w));
    }

    static int[] scores(HiScoreTable t, int list) {
        int[] s = new int[t.getCount(list)];
        for (int i = 0; i < s.length; i++)
            s[i] = t.getScore(list, i);
        return s;
    }

    static List<Integer> named(HiScoreTable t, int list, String name) {
        List<Integer> s = new ArrayList<>();
        for (int i = 0; i < t.getCount(list); i++)
            if (name.equals(t.getName(list, i)))
                s.add(t.getScore(list, i));
        return s;
    }

    static int max(int[] a) {
        int m = 0;
        for (int v : a)
            m = Math.max(m, v);
        return m;
    }

    static void set(Object o, String field, int value) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(o, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
