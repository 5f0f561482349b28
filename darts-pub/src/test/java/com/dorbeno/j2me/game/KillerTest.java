package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class KillerTest {

    /** From the start to the leg of the mode at the entry of the one-player mode list. */
    static GameScreen toLeg(Emulator emulator, int entry, int gameType) {
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu));
        assertTrue("modes", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel instanceof MenuList
                && ((MenuList) LayoutFonts.currentPanel).items.size() == 9 && LayoutFonts.transitionState == 1));
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        assertTrue(pressUntil(emulator, -2, () -> modes.selectedIndex == entry));
        assertTrue("character select", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.playerSetup));
        assertEquals(gameType, MainMenuScreen.gameType);
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        // fire leaves the character select; no key after it while the match loads (a held-over press would throw)
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("match", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 3));
        GameScreen game = GameApp.gameScreen;
        assertTrue("leg", pressUntil(emulator, -5, () -> game.stage == 4 && game.playerTwo.state >= 1));
        return game;
    }

    @Test
    public void killerPlayersClaimTheirNumbersFirst() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        // killer is the fourth entry
        GameScreen game = toLeg(emulator, 3, 3);
        assertTrue(game.playerTwo instanceof BullseyeGameMode);
        BullseyeGameMode killer = (BullseyeGameMode) game.playerTwo;
        // the visits go on (the player throws by fire, the computer by itself) until a number is claimed
        assertTrue("a number claimed", pressUntil(emulator, -5, () -> killer.slotTurns[0] != -1 || killer.slotTurns[1] != -1));
        // a claimed number is held by the player who claimed it
        int claimer = killer.slotTurns[0] != -1 ? 0 : 1;
        assertEquals(claimer, killer.playerSlots[killer.slotTurns[claimer] - 1]);
    }
}
