/*
 * Keys the cheat code on the main menu, then checks both of its effects: the options' unlock-all
 * entry sets every opponent's bit, and the pause menu's force-win entry ends a quick match as a
 * win.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Keying *#1379 opens the cheats: unlock all in the options, force a won frame in the pause menu. */
public class CheatsTest {

    @Test
    public void cheatCodeUnlocksAndForcesAWin() {
        Emulator emu = Play.toMainMenu();
        // The code is keyed at most three times and stops as soon as cheats are on, so a sequence
        // that didn't register is simply tried again.
        for (int i = 0; i < 3 && !BaseScreen.cheatsEnabled; i++) {
            for (int key : new int[] {'*', '#', '1', '3', '7', '9'}) {
                emu.press(key, 200);
            }
        }
        assertTrue("cheats on", BaseScreen.cheatsEnabled);
        MenuLayout main = FrontEnd.menuMain, options = FrontEnd.menuOptions;
        // Index 2 of the main menu's controls is the options entry, counting from 0.
        assertTrue(Play.until(emu, Play.DOWN, () -> main.getSelected() == main.controlList.elementAt(2)));
        assertTrue("options", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == options));
        // title, volume, sound, then the cheats' unlock all
        assertTrue(Play.until(emu, Play.DOWN, () -> options.getSelected() == options.controlList.elementAt(3)));
        // Each named opponent has one bit: with 4 names, every is (1 << 4) - 1 = 15, with bits 0
        // to 3 set.
        int every = (1 << VersusScreen.playerNames.length) - 1;
        assertTrue("every opponent unlocked", Play.until(emu, Play.FIRE, () -> FrontEnd.unlocked[0] == every));
        Play.yes(emu);
        assertTrue("main menu", Play.until(emu, Play.BACK, () -> ScreenStack.currentContainer == FrontEnd.menuMain));

        Play.quickMatch(emu);
        // The frame has to end with gameResult 0 and not as a concession, so any other kind of
        // game over fails the test.
        assertTrue("frame won", Play.pauseMenu(emu, (GuiControl) GameScreen.menuPause.controlList.elementAt(3),  // force win
                () -> GameLogic.gameOver && GameLogic.gameResult == 0 && !GameLogic.gameConceded));
    }
}
