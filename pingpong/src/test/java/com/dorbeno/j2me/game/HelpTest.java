package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.lib.ui.menu.ScrollScreen;
import com.dorbeno.j2me.lib.ui.menu.TextScreen;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Help (controls, how to play, credits), about and language pages; the JAD's "more games" entry asks the phone to open its URL. */
public class HelpTest {

    private static void choose(Emulator e, int downs) {
        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        for (int i = 0; i < downs; i++) e.press(Play.DOWN, 150);
        e.press(Play.FIRE, 400);
        e.waitFor(2000, () -> MenuCore.transitionState == 1); // the next page has come in
    }

    private static void back(Emulator e) {
        e.press(Play.RIGHT_SOFT, 400);
        e.waitFor(2000, () -> MenuCore.transitionState == 1);
    }

    private static String label(int i) {
        return ((MenuItem) ((Menu) MenuCore.current).items.elementAt(i)).label.text;
    }

    @Test
    public void helpAboutLanguageAndMoreGames() {
        Emulator e = Play.toMenu("--propertiesjad", "src/test/resources/moregames.jad");
        assertEquals("MORE GAMES", label(4)); // before QUIT
        choose(e, 1); // HELP
        assertEquals("CONTROLS", label(1));
        choose(e, 0); // CONTROLS
        assertTrue(MenuCore.current instanceof ScrollScreen && ((ScrollScreen) MenuCore.current).text.area.bottom > 0);
        back(e); // BACK
        choose(e, 1); // HOW TO PLAY
        assertTrue(MenuCore.current instanceof ScrollScreen);
        back(e);
        choose(e, 2); // CREDITS
        assertTrue(MenuCore.current instanceof TextScreen && ((TextScreen) MenuCore.current).area.bottom > 0);
        back(e);
        back(e); // back to the main menu
        assertEquals("START", label(0));
        choose(e, 2); // ABOUT
        assertTrue(MenuCore.current instanceof ScrollScreen);
        back(e);
        choose(e, 3); // LANGUAGE
        assertEquals("LANGUAGE", label(0));
        back(e);

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            choose(e, 4); // MORE GAMES: the phone is asked to open the JAD's URL (Operator-Mode 2 stays)
            assertTrue(e.waitFor(3000, () -> out.toString().contains("handle the following URL: http://games.example/more")));
        } finally {
            System.setOut(console);
        }
        assertEquals("START", label(0));
    }
}
