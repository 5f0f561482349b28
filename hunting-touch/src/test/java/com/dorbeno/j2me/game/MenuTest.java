package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.Screen;

/** The MIDlet starts, loads and shows its main menu. */
public class MenuTest {

    @Test
    public void startsAtTheMainMenu() {
        Emulator e = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 408);
        assertTrue("main menu", e.waitFor(15000, () -> FrontEnd.instance != null && FrontEnd.mainMenu != null
                && FrontEnd.instance.menuItems == FrontEnd.mainMenu && Screen.active == FrontEnd.instance
                && GameApp.game != null));
    }
}
