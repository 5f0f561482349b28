package com.cyreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;
import org.junit.Test;

/** The pack starts, takes its language from the phone's locale and shows its menu of games. */
public class PackMenuTest {
    @Test
    public void startsInThePhonesLanguageAndShowsTheGames() {
        System.setProperty("microedition.locale", "de-DE");
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320);
        assertTrue(emu.waitFor(8000, () -> GameMidlet.instance.getCurrentModule() instanceof j
                && ((j) GameMidlet.instance.getCurrentModule()).labels != null));
        j menu = (j) GameMidlet.instance.getCurrentModule();
        assertEquals(1, menu.language);
        assertEquals("Game 2", menu.labels[1]);
        assertEquals("Beenden", menu.labels[menu.labels.length - 1]);
        assertTrue(emu.current() instanceof g);
        // the menu is drawn: the selected line's colour is on screen
        boolean drawn = false;
        for (int p : emu.screen()) {
            drawn |= (p & 0xFFFFFF) == 0x3060C0;
        }
        assertTrue(drawn);
    }
}
