/*
 * Drives the emulator through the first menu into the fishing game and casts until a fish bites.
 * It strikes once and then gives no more input, expecting the fight to end in RESULT with the
 * escape message and no fish counted.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.GameMidlet;
import com.dorbeno.j2me.test.Emulator;
import org.junit.Test;
import unnamed.GameScene;

/** A hooked fish that is not reeled or held against its runs gets away; nothing is caught. */
public class FishGetsAwayTest {
    @Test
    public void unplayedFightIsLost() {
        System.setProperty("microedition.locale", "en-GB");
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320);
        assertTrue(emu.waitFor(8000, () -> GameMidlet.instance.getCurrentModule() != null));
        emu.press(-2, 100);
        emu.press(-5, 0);
        assertTrue(emu.waitFor(12000, () -> GameApp2.state == 1));
        emu.press(-5, 300);
        boolean hooked = false;
        long end = System.currentTimeMillis() + 120000;
        // Each round casts and waits up to 5 seconds for a bite; without one, a second press reels
        // in so the next round can cast again. All rounds share a 120-second limit.
        while (!hooked && System.currentTimeMillis() < end) {
            emu.press(-5, 0);
            hooked = emu.waitFor(5000, () -> GameApp2.gameScene.phase == GameScene.BITE);
            if (!hooked) {
                emu.press(-5, 100);
            }
        }
        assertTrue(hooked);
        emu.press(-5, 0);
        assertTrue(emu.waitFor(30000, () -> GameApp2.gameScene.phase == GameScene.RESULT));
        assertEquals("It got away!", GameApp2.gameScene.message);
        assertEquals(0, GameScene.session.fish);
    }
}
