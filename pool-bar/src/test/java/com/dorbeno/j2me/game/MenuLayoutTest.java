package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Button;
import unnamed.Label;

/**
 * The main menu as painted: every item's label is drawn on the screen (the items were laid out
 * unsized, 240x320 each, which put the first and the last item off the screen).
 */
public class MenuLayoutTest {
    @Test
    public void everyMainMenuItemIsDrawnOnScreen() {
        Emulator emu = Play.toMainMenu();
        assertTrue("every item drawn on screen", emu.waitFor(20000, () -> {
            Recorder r = Recorder.paintScreen();
            for (Object item : GameMainScreen.mainMenu.items) {
                Button button = (Button) item;
                if (!button.hidden && !r.drawnOnScreen(((Label) button.label).text)) {
                    return false;
                }
            }
            return true;
        }));
    }
}
