package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu: resume, and return to the main menu; there, another screen over the canvas
 * stops the music until the canvas is shown again.
 */
public class PauseTest {

    @Test
    public void pauseResumeAndQuit() {
        Play play = new Play().toMainMenu();
        assertTrue(play.startQuickGame());
        assertTrue("pause menu", play.pressUntil(Play.RIGHT_SOFT, 9));
        play.emu.press(Play.FIRE, 800); // resume
        assertTrue("back at the table", play.emu.waitFor(5000,
                () -> PokerGame.currentState == 8 && GameController.screenState == 1));
        assertTrue(play.pressUntil(Play.RIGHT_SOFT, 9));
        for (int i = 0; i < 3; i++) {
            play.emu.press(Play.DOWN, 400);
        }
        for (int i = 0; i < 4 && PokerGame.currentState != 7; i++) {
            play.emu.press(Play.FIRE, 800); // return to the main menu, and confirm
        }
        assertTrue("main menu", play.reach(7));

        SoundFx.setVolume(3);
        assertTrue("menu music", play.emu.waitFor(2000, () -> SoundFx.soundStarted));
        // MicroEmulator's VolumeControl reads back level 0, which syncVolume takes for mute; a
        // phone reads back the level set.
        SoundFx.volumeSetting = 3;
        Display display = Display.getDisplay(Device.midlet);
        display.setCurrent(new Form(""));
        play.emu.sleep(1500);
        assertFalse("music while hidden", SoundFx.soundStarted);
        display.setCurrent(Device.canvas);
        assertTrue("music again", play.emu.waitFor(2000, () -> SoundFx.soundStarted));
    }
}
