/*
 * Starts the game in a 176x220 emulator. It checks that the main menu appears within ten seconds
 * and that the match screen is built within five more.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import game.engine.ScreenManager;
import game.engine.TribalGame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndReachesMainMenu() {
        Emulator emu = Emulator.start(GameApp.class.getName(), 176, 220);
        assertTrue("main menu", emu.waitFor(10000, () -> GameApp.mode == 1 && ScreenManager.currentScreen == TribalGame.mainMenu));
        assertTrue("match screen built", emu.waitFor(5000, () -> GameApp.gameWorld != null));
    }
}
