/*
 * Enters a match from the character select and measures how far GameScreen.counter advances over
 * five seconds of wall time.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The match's clock (GameScreen.counter, 16.16 s), the loop running free, keeps real time (it ran some 16 times fast). */
public class ClockTest {

    @Test
    public void playKeepsRealTime() {
        Emulator emulator = QuickMatchTest.toCharacterSelect();
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("match", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 3));
        int before = GameScreen.counter;
        long start = System.currentTimeMillis();
        Emulator.sleep(5000);
        // counter is in 16.16 seconds, so dividing by 65536 gives seconds. For example, a rise of
        // 327680 is 5.0 s, which passes against 5.0 s of real time because the bounds are 4.0 to
        // 6.0.
        double played = (GameScreen.counter - before) / 65536.0, real = (System.currentTimeMillis() - start) / 1000.0;
        assertTrue("clock " + played + " s in " + real + " s", played > real * 0.8 && played < real * 1.2);
    }
}
