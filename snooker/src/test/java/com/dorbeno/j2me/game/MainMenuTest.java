package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/** The MIDlet starts, passes its splash and sound prompt, and shows the main menu. */
public class MainMenuTest {

    @Test
    public void startsAndReachesTheMainMenu() {
        Play.toMainMenu();                                    // any key, the sound question, the menu
        assertTrue("game screen built", GameApp.gameScreen != null && ScreenStack.gameScreen == GameApp.gameScreen);
    }
}
