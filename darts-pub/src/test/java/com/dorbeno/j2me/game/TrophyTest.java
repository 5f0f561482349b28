/*
 * Plays from the main menu into a one-player tournament at the first venue with the character left
 * as it was, marks two matches as already won, then forces a win of the third through the cheat
 * menu. It checks that the result counts the match and that the game moves on to stage 8. It then
 * checks that the first venue has its trophy and the second venue is open.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import net.rim.device.api.system.KeyListener;

import org.junit.Test;

public class TrophyTest {

    @Test
    public void theThirdMatchWonAtAVenueGivesItsTrophyAndOpensTheNext() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        // the cheat code (its win-the-match entry stands in for the matches' play)
        KeyListener keys = BlackBerryKeysTest.listener();
        for (char c : "QAWRZCAQ".toCharArray()) {
            keys.keyDown(c, 0);
            keys.keyUp(c, 0);
        }
        assertTrue("modes", pressUntil(emulator, -5, () -> MainMenuScreen.gameMode == 1 && LayoutFonts.currentPanel instanceof MenuList
                && ((MenuList) LayoutFonts.currentPanel).items.size() == 9 && LayoutFonts.transitionState == 1));
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        // Waits for the pick to register as game type 1 before looking for the venue list.
        assertTrue("picked", pressUntil(emulator, -5, () -> MainMenuScreen.gameType == 1));
        assertTrue("venues", emulator.waitFor(30000, () -> LayoutFonts.currentPanel != modes && LayoutFonts.transitionState == 1));
        assertTrue("character select", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.playerSetup));
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("table", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 9));
        GameScreen game = GameApp.gameScreen;
        // Checked at the table, so the trophy asserted at the end can only come from the match
        // played here.
        assertFalse(MainMenuScreen.hasTrophy(0));
        // two matches won already (as a resumed tournament has them): fire on the table slides the
        // bracket on to the third match
        GameScreen.drawPhase = 2;
        assertTrue("match", pressUntil(emulator, -5, () -> game.stage == 3 || game.stage == 4));
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        // Both menus are scrolled until the wanted entry is selected, rather than by a fixed count
        // of moves.
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.pauseMenu.getSelectedItem() == GameScreen.buttonCheats));
        assertTrue("cheats", pressUntil(emulator, -5, () -> game.cheatsShown));
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.cheatMenuLayout.getSelectedItem() == GameScreen.buttonWinSet));
        // the match is won: the set at two legs, the match at one set; the result counts the matches
        assertTrue("result", pressUntil(emulator, -5, () -> game.stage == 7));
        assertEquals(0, game.phase);
        assertEquals(2, GameScreen.legsWon[0]);
        assertEquals(3, GameScreen.drawPhase);
        // Stage 8 is waited for before the venue state is read, as the trophy and the unlock are
        // asserted only after it.
        assertTrue("trophy", pressUntil(emulator, -5, () -> game.stage == 8));
        assertTrue(MainMenuScreen.hasTrophy(0));
        assertTrue(MainMenuScreen.isUnlocked(1));
    }
}
