package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Start: the logo while loading, the title ("PRESS ANY KEY"), then the main menu on a key. */
public class StartTest {

    @Test
    public void showsTheTitleThenTheMainMenu() {
        Emulator e = Play.toMenu();
        // START, HELP, ABOUT, LANGUAGE, QUIT
        assertEquals(5, ((Menu) MenuCore.current).items.size());
    }
}
