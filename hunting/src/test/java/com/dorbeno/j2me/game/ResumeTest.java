/*
 * Plays into a career hunt, quits through the pause menu and checks the saved "career" record.
 * Starting an arcade game over that save must ask first and can be declined. Continue career must
 * then restore the saved stage.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Pause menu: quitting a career hunt saves it; an arcade game asks before it replaces the career in
 * progress; Continue career loads the save and goes on with that day.
 */
public class ResumeTest {

    @Test
    public void quitFromThePauseMenuAndContinueTheCareer() throws Exception {
        Play.toMainMenu();
        Play.startCareer();
        Play.dayIntroToMap();
        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer == GameApp.mainScreen);
        Play.fireUntilPlaying();

        // quitItem names the GameScreen field holding the pause menu's entry; state 4 is the quit
        // caption, left with up to five SOFT_LEFT presses.
        Play.pauseMenu("quitItem");
        assertTrue("quit caption", Play.emu.waitFor(8000, () -> GameScreen.level.state == 4));
        for (int i = 0; i < 5 && ScreenStack.currentContainer == GameApp.mainScreen; i++) {
            Play.keys(Play.SOFT_LEFT);
        }
        Play.waitScreen(MainMenuScreen.mainMenu);
        byte[][] career = Emulator.records("career");
        assertNotNull("saved", career);
        // Byte 3 of the first record is 0 for stage 1.
        assertEquals("on stage 1", 0, career[0][3]);

        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer != MainMenuScreen.mainMenu
                && ScreenStack.screenState == ScreenStack.eScreenOpen);
        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
        Play.waitScreen(ScreenStack.confirmDialog);
        // SOFT_RIGHT declines, so playMode stays 1 and the career save is kept.
        Play.keys(Play.SOFT_RIGHT);
        assertTrue("kept", Play.emu.waitFor(8000, () -> ScreenStack.currentContainer != ScreenStack.confirmDialog
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        assertEquals("arcade not started over the career", 1, MainMenuScreen.playMode);

        // 99 is a marker: a stage of 0 afterwards can only come from loading the save.
        GameApp.stage = 99;
        Play.keys(Play.DOWN);
        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer == MainMenuScreen.instance.gameSequence);
        Play.waitScreen(MainMenuScreen.instance.gameSequence);
        assertEquals("loaded from the save", 0, GameApp.stage);
        assertEquals(1, MainMenuScreen.playMode);
    }
}
