/*
 * Runs two rounds. Each picks entry 1 of the j module and waits for a new Application2.instance
 * that starts in state 0. It then moves the game's menu to item 3 and fires until
 * Application2.instance becomes null again.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.cyreria.GameMidlet;
import com.dorbeno.j2me.lib.sys.Application2;
import com.dorbeno.j2me.test.Emulator;
import java.lang.reflect.Field;
import org.junit.Test;

/** The fishing game left for the pack's menu and chosen again opens on its logo again. */
public class RelaunchTest {
    @Test
    public void theGameChosenAgainShowsItsLogo() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320);
        for (int round = 0; round < 2; round++) {
            assertTrue(emu.waitFor(10000, () -> GameMidlet.instance.getCurrentModule() instanceof com.cyreria.j
                    && emu.current() instanceof com.cyreria.g));
            // The instance from before the launch is kept so a newly started game can be told
            // apart from it. In the second round it is null, left so by the first exit.
            final Object old = Application2.instance;
            Field selected = com.cyreria.j.class.getDeclaredField("selected");
            selected.setAccessible(true);
            // One 40-second deadline covers both the launch loop and the exit loop of the round.
            long end = System.currentTimeMillis() + 40000;
            while ((Application2.instance == null || Application2.instance == old) && System.currentTimeMillis() < end) {
                if (selected.getInt(GameMidlet.instance.getCurrentModule()) != 1) {
                    emu.press(-2, 300);
                } else {
                    emu.press(-5, 0);
                    emu.waitFor(8000, () -> Application2.instance != null && Application2.instance != old);
                }
            }
            assertTrue(emu.waitFor(8000, () -> Application2.instance != old && GameApp2.state == 0));
            // the game's menu, then Exit (its last item) back to the pack
            assertTrue(emu.waitFor(10000, () -> GameApp2.state == 1 && GameApp2.mainScreen.page != null));
            while (Application2.instance != null && System.currentTimeMillis() < end) {
                // Up wraps from the first item to index 3 in one press, as MenuScreen computes (0
                // + 4 - 1) % 4.
                if (GameApp2.mainScreen.page.selected != 3) {
                    emu.press(-1, 200);
                } else {
                    emu.press(-5, 0);
                    emu.waitFor(5000, () -> Application2.instance == null);
                }
            }
        }
    }
}
