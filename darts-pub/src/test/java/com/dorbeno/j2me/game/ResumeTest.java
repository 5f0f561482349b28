package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.to501Leg;
import static com.dorbeno.j2me.game.QuickMatchTest.toCharacterSelect;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.test.Emulator;

import java.util.function.Predicate;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.ui.UiApplication;

import org.junit.Test;

public class ResumeTest {

    /** From the start to a one-player 501 leg, on until the leg reaches the given point (fire throws the player's darts, the computer throws its own). */
    static Emulator toLeg(Predicate<BaseDarts> point) {
        Emulator emulator = toCharacterSelect();
        GameScreen game = to501Leg(emulator);
        assertTrue("in the leg", pressUntil(emulator, -5, () -> point.test(game.playerTwo)));
        return emulator;
    }

    @Test
    public void savedMatchResumedFromTheModeList() throws Exception {
        Emulator emulator = toLeg(leg -> leg.dartCount > 0);
        GameScreen game = GameApp.gameScreen;
        // paused, the game holds still while the device's save event stores it
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        BaseDarts leg = game.playerTwo;
        int[] saved = { leg.playerScores[0], leg.playerScores[1], leg.currentPlayer, leg.dartCount };
        for (int i = 0; i < UiApplication.getUiApplication().listeners.size(); i++) {
            Object listener = UiApplication.getUiApplication().listeners.elementAt(i);
            if (listener instanceof GlobalEventListener) {
                ((GlobalEventListener) listener).eventOccurred(5961289116197897667L, 1, 0, null, null);
            }
        }
        assertTrue("saved", Emulator.records("QuickMatch") != null);
        // quit to the main menu, then start the quick match again
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.pauseMenu.getSelectedItem() == GameScreen.buttonMainMenu));
        assertTrue("quit asked", pressUntil(emulator, -5, () -> game.quitAsked));
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.quitMenu.getSelectedItem() == GameScreen.buttonQuitYes));
        assertTrue("menu", pressUntil(emulator, -5, () -> GameApp.state == 1));
        assertTrue("main menu", emulator.waitFor(10000, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        assertTrue("modes", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel instanceof MenuList
                && ((MenuList) LayoutFonts.currentPanel).items.size() == 9 && LayoutFonts.transitionState == 1));
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        assertTrue(moveUntil(emulator, -1, () -> modes.selectedIndex == 6));
        // the quick match (501) has a save: the question; back answers resume
        assertTrue("asked", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == LayoutFonts.messageBox
                && LayoutFonts.transitionState == 1));
        for (int i = 0; i < 10 && GameApp.state != 2; i++) {
            emulator.touch(350, 470, 200);
            emulator.waitFor(400, () -> GameApp.state == 2);
        }
        // the match goes on from the saved leg (a new game would start at 501 with no dart thrown)
        assertTrue("resumed", emulator.waitFor(10000, () -> GameApp.state == 2 && game.stage == 4
                && game.playerTwo != leg && game.playerTwo instanceof CountdownDarts
                && game.playerTwo.playerScores[0] == saved[0] && game.playerTwo.playerScores[1] == saved[1]
                && game.playerTwo.currentPlayer == saved[2] && game.playerTwo.dartCount == saved[3]));
    }
}
