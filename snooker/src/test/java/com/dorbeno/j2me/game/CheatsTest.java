package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Keying *#1379 opens the cheats: unlock all in the options, force a won frame in the pause menu. */
public class CheatsTest {

    @Test
    public void cheatCodeUnlocksAndForcesAWin() {
        Emulator emu = Play.toMainMenu();
        for (int key : new int[] {'*', '#', '1', '3', '7', '9'}) {
            emu.press(key, 200);
        }
        assertTrue("cheats on", BaseScreen.cheatsEnabled);
        for (int key : new int[] {Play.DOWN, Play.DOWN, Play.FIRE}) {
            emu.press(key, 600);
        }
        assertTrue("options", ScreenStack.currentContainer == FrontEnd.menuOptions);
        emu.press(Play.DOWN, 400);
        emu.press(Play.FIRE, 700);
        assertEquals("every opponent unlocked", (1 << VersusScreen.playerNames.length) - 1, FrontEnd.unlocked[0]);
        Play.yes(emu);
        assertTrue(emu.waitFor(3000, () -> ScreenStack.currentContainer == FrontEnd.menuOptions
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        emu.press(Play.BACK, 700);
        assertTrue("main menu", emu.waitFor(3000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));

        Play.quickMatch(emu);
        Play.shoot(emu);
        emu.press(Play.BACK, 700);
        emu.press(Play.DOWN, 400);
        emu.press(Play.FIRE, 700);
        assertTrue("frame won", emu.waitFor(3000, () -> GameLogic.gameOver && GameLogic.gameResult == 0 && !GameLogic.gameConceded));
    }
}
