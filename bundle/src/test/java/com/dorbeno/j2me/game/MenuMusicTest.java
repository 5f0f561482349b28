/*
 * Selects entry 1 of the starting j module by reading its private selected field through
 * reflection, then fires it. It then watches SoundManager's private currentCommand until that
 * reads 0 while GameApp2 is in state 1.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import app.game.SoundManager;
import com.cyreria.GameMidlet;
import com.dorbeno.j2me.test.Emulator;
import java.lang.reflect.Field;
import org.junit.Test;

/** The fishing game's canvas, once shown, starts the music of its screen: the menu's track 0. */
public class MenuMusicTest {
    @Test
    public void theMenuPlaysItsTrack() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320);
        assertTrue(emu.waitFor(8000, () -> GameMidlet.instance.getCurrentModule() instanceof com.cyreria.j));
        Field selected = com.cyreria.j.class.getDeclaredField("selected");
        selected.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (GameApp2.mainScreen == null && System.currentTimeMillis() < end) {
            com.cyreria.j menu = (com.cyreria.j) GameMidlet.instance.getCurrentModule();
            // Down is pressed until the selection reaches 1, then fire starts the game. The loop
            // ends once GameApp2.mainScreen exists or after 20 seconds.
            if (selected.getInt(menu) != 1) {
                emu.press(-2, 300);
            } else {
                emu.press(-5, 0);
                emu.waitFor(8000, () -> GameApp2.mainScreen != null);
            }
        }
        Field track = SoundManager.class.getDeclaredField("currentCommand");
        track.setAccessible(true);
        assertTrue(emu.waitFor(8000, () -> {
            try {
                return GameApp2.state == 1 && track.getInt(null) == 0;
            } catch (IllegalAccessException e) {
                return false;
            }
        }));
    }
}
