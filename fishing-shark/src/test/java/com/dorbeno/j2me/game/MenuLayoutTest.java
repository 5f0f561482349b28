package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu and the options menu are laid out on the 240-wide screen: their title, items,
 * chalk cursor and toggles are drawn inside it (the placeholder art is blank, so the drawn image
 * regions are recorded).
 */
public class MenuLayoutTest {
    /** A region drawn off screen in every one of a few paints (the game thread paints the shared layouts too), or null. */
    static String offScreen() {
        String off = null;
        for (int i = 0; i < 5; i++) {
            Recorder g = new Recorder();
            MainMenuScreen.instance.paintInternal(g);
            off = null;
            for (Recorder.Region r : g.regions)
                if (r.x < 0 || r.x + r.w > 240)
                    off = r.toString();
            if (off == null)
                return null;
        }
        return off;
    }

    @Test
    public void menusAreDrawnOnScreen() throws Exception {
        Driver d = new Driver();
        d.e.waitFor(10000, () -> MainMenuScreen.screenState == MainMenuScreen.eScreenOpen);
        String off = offScreen();
        assertTrue("main menu drawn off screen: " + off, off == null);
        d.choose(Driver.menu("optionsItem"));
        assertTrue(d.showing(MainMenuScreen.settingsMenu, 3000));
        d.e.waitFor(10000, () -> MainMenuScreen.screenState == MainMenuScreen.eScreenOpen);
        off = offScreen();
        assertTrue("options drawn off screen: " + off, off == null);
    }
}
