package com.dorbeno.j2me.game;

import static org.junit.Assert.assertSame;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;

/** The MIDlet starts, loads and shows its main menu; QUIT ends it. */
public class MenuTest {

    @Test
    public void startsAtTheMainMenu() {
        Emulator e = Play.toMenu();
        assertSame(FrontEnd.mainMenu, FrontEnd.instance.menuItems);
        javax.microedition.lcdui.Displayable shown = e.current();
        Play.choose(e, 4, () -> e.current() != shown);  // QUIT: the MIDlet ends, its screen goes
    }
}
