/*
 * Brings the program to its main menu in the emulator, then calls the key listener it registered
 * with UiApplication directly. It checks that the cheat flag is set only by an unbroken key
 * sequence, and that the X key moves the menu selection.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.UiApplication;

import org.junit.Test;

public class BlackBerryKeysTest {

    /** The key listener the program registered with the stand-in, as the device would call it. */
    static KeyListener listener() {
        // Returns the first registered listener that implements KeyListener, or null if none does.
        for (int i = 0; i < UiApplication.getUiApplication().listeners.size(); i++) {
            Object o = UiApplication.getUiApplication().listeners.elementAt(i);
            if (o instanceof KeyListener) {
                return (KeyListener) o;
            }
        }
        return null;
    }

    @Test
    public void cheatCodeAndTheQwertyKeys() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        KeyListener keys = listener();
        assertFalse(ScaledCanvas.cheatEnabled);
        // a wrong key in the middle starts the sequence over
        for (char c : "QAWX".toCharArray()) {
            keys.keyDown(c, 0);
            keys.keyUp(c, 0);
        }
        assertFalse(ScaledCanvas.cheatEnabled);
        // This sequence shares its first three keys with the rejected one. Each key gets a down
        // followed by an up.
        for (char c : "QAWRZCAQ".toCharArray()) {
            keys.keyDown(c, 0);
            keys.keyUp(c, 0);
        }
        assertTrue(ScaledCanvas.cheatEnabled);
        // X moves down the menu (bit 8), as the canvas's down does
        int before = MainMenuScreen.mainMenu.selectedIndex;
        // Up to ten presses, each held and then released for about 150 ms, stop as soon as the
        // selected index changes. The assertion below fails if none of them moved it.
        for (int i = 0; i < 10 && MainMenuScreen.mainMenu.selectedIndex == before; i++) {
            keys.keyDown('X', 0);
            emulator.waitFor(150, () -> false);
            keys.keyUp('X', 0);
            emulator.waitFor(150, () -> false);
        }
        assertTrue(MainMenuScreen.mainMenu.selectedIndex != before);
    }
}
