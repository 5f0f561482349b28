/*
 * Opens settings from the main menu, lowers the volume once and checks the step, then selects the
 * sound toggle and checks that it flips.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Menu;
import unnamed.SceneCanvas;
import unnamed.Sound;

/** Options: the volume row turns the volume down in steps of 10; the sound row turns sound on and off. */
public class OptionsTest {
    @Test
    public void volumeAndSound() {
        Emulator emu = Play.toMainMenu();
        Object settings = RecordsTest.scene("settingsMenu");
        Play.until(emu, -2, () -> GameMainScreen.mainMenu.getSelected() == GameMainScreen.mainMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == settings);
        int volume = Sound.volume;
        Play.until(emu, -3, () -> Sound.volume < volume);
        // Accepts exactly 10 less, or any drop when the start was under 10; for example, 5 may
        // fall to any value below 5.
        assertTrue(Sound.volume == volume - 10 || Sound.volume < volume && volume - 10 < 0);
        Play.until(emu, -2, () -> ((Menu) settings).getSelected() == RecordsTest.scene("soundToggleButton"));
        // Captured before the press, so the wait checks for a flip in either direction.
        boolean on = GameMainScreen.soundOn;
        Play.until(emu, Play.FIRE, () -> GameMainScreen.soundOn != on);
    }
}
