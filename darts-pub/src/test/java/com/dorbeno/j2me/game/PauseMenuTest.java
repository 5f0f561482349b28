package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.to501Leg;
import static com.dorbeno.j2me.game.QuickMatchTest.toCharacterSelect;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseInALegContinueRestartAndMainMenu() {
        Emulator emulator = toCharacterSelect();
        GameScreen game = to501Leg(emulator);
        // the pause soft key (bottom left) opens the pause menu on its first entry, continue
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        assertTrue(GameScreen.pauseMenu.getSelectedItem() == GameScreen.buttonContinue);
        // in a leg restart is offered; the cheats entry is left out until the cheat code is entered
        assertFalse(GameScreen.buttonRestart.enabled);
        assertTrue(GameScreen.buttonCheats.enabled);
        assertTrue("continued", pressUntil(emulator, -5, () -> !game.paused));
        // restart asks first (its own menu), yes starts the match again
        assertTrue("paused again", touchUntil(emulator, () -> game.paused));
        assertTrue("restart chosen", pressUntil(emulator, -2, () -> GameScreen.pauseMenu.getSelectedItem() == GameScreen.buttonRestart));
        assertTrue("asked", pressUntil(emulator, -5, () -> game.restartAsked));
        assertTrue("yes", pressUntil(emulator, -2, () -> GameScreen.restartMenu.getSelectedItem() == GameScreen.buttonRestartYes));
        BaseDarts before = game.playerTwo;
        assertTrue("restarted", pressUntil(emulator, -5, () -> !game.paused && game.playerTwo != before));
        // the main menu entry asks first too; yes goes to the main menu
        assertTrue("paused for the menu", touchUntil(emulator, () -> game.paused));
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.pauseMenu.getSelectedItem() == GameScreen.buttonMainMenu));
        assertTrue("quit asked", pressUntil(emulator, -5, () -> game.quitAsked));
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.quitMenu.getSelectedItem() == GameScreen.buttonQuitYes));
        assertTrue("yes", pressUntil(emulator, -5, () -> GameApp.state == 1));
        assertTrue("main menu", emulator.waitFor(10000, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu));
    }
}
