package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Quitting a quick match from the game menu saves it; the play menu then offers to continue it. */
public class ContinueTest {
    @Test
    public void quitSavesAndTheMatchContinues() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 1);          // EASY
        Play.pick(emu, 4);          // straight pool
        emu.press(Play.FIRE, 500);
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        Play.fireUntil(emu, 2);
        String opponent = PoolGame.playerNames[1];
        Play.openGameMenu(emu);
        Play.pickGameMenu(emu, 5);  // MAIN MENU
        assertTrue("quit asked", emu.waitFor(10000, () -> GameApp.state == 1 && SceneCanvas.currentScreen == SceneCanvas.textDialog && SceneCanvas.state == 1));
        Play.yes(emu);
        assertTrue("saved", Emulator.records("quick").length == 1);
        assertTrue("main menu", emu.waitFor(10000, () -> SceneCanvas.currentScreen == MainMenuScreen.mainMenu));
        Play.pick(emu, 0);          // START: the play menu now offers the saved match
        Play.pick(emu, 3);          // QUICK MATCH continues it
        assertTrue("back at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        assertEquals(3, PoolGame.selectedMode);
        assertEquals(opponent, PoolGame.playerNames[1]);
    }
}
