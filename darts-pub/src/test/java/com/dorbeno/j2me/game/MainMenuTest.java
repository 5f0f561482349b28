package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class MainMenuTest {

    /** Presses the key until the condition holds (checked before each press), for up to 40 presses. */
    static boolean pressUntil(Emulator emulator, int key, BooleanSupplier condition) {
        for (int i = 0; i < 40; i++) {
            if (emulator.waitFor(400, condition)) {
                return true;
            }
            // no press while a menu panel slides (one taken at its end would act on the next panel)
            emulator.waitFor(5000, () -> GameApp.state != 1 || LayoutFonts.transitionState == 1);
            if (condition.getAsBoolean()) {
                return true;
            }
            emulator.press(key, 200);
        }
        return condition.getAsBoolean();
    }

    /**
     * Moves through a menu (up/down) until the condition holds, in shorter steps than pressUntil: a
     * press seen late only moves one entry further, and the list wraps around to it again.
     */
    static boolean moveUntil(Emulator emulator, int key, BooleanSupplier condition) {
        for (int i = 0; i < 40; i++) {
            if (emulator.waitFor(200, condition)) {
                return true;
            }
            emulator.press(key, 100);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void titleThenSoundQuestionThenMainMenu() {
        // the JAD offers "more games" by the older link keys (GameLinkEnabled, GameLinkName, GameUrl)
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480,
                "--propertiesjad", "src/test/resources/gamelink.jad");
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertEquals(0, GameApp.state);
        // fire on the title asks whether to play sound; fire again answers yes
        assertTrue("sound question", pressUntil(emulator, -5,
                () -> LayoutFonts.currentPanel == LayoutFonts.messageBox && LayoutFonts.transitionState == 1));
        assertEquals(1, GameApp.state);
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu));
        assertTrue(MainMenuScreen.soundEnabled);
        // its entry in the carousel is labelled with the link's name (the label the paint measures)
        assertTrue(moveUntil(emulator, -2, () -> MainMenuScreen.mainMenu.selectedIndex == 4));
        assertEquals("MORE GAMES", GameApp.menu.getMenuLabel(4));
    }
}
