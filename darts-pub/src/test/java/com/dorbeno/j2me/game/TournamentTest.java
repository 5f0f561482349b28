package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.util.Random;

import org.junit.Test;

public class TournamentTest {

    @Test
    public void venueSelectWithLocksThenTheTournamentTable() throws Exception {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        // a first-round draw (on the title, where nothing else draws numbers) where the local
        // player (character 0) is seated in slot 0 and the opponent's first draw is 0 too: the
        // opponent is drawn again, and the draw ends
        GameScreen.indices[0] = 0;
        GameScreen.random = new Random() {
            int draws;

            public int nextInt() {
                return draws++ < 2 ? 0 : super.nextInt();
            }
        };
        Thread draw = new Thread(() -> GameApp.gameScreen.assignSlots(0));
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        assertFalse("the draw ends", draw.isAlive());
        assertTrue(GameScreen.indices[1] != 0);
        assertEquals(GameScreen.indices[1], GameScreen.firstRoundIds[GameScreen.pairedSlot]);
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu));
        // start, one player: the mode list, where the tournament (second entry) is the first one
        // offered, as the quick match entry is left out for one player
        assertTrue("modes", pressUntil(emulator, -5, () -> MainMenuScreen.gameMode == 1
                && LayoutFonts.currentPanel instanceof MenuList && ((MenuList) LayoutFonts.currentPanel).items.size() == 9
                && LayoutFonts.transitionState == 1));
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        assertEquals(1, modes.selectedIndex);
        // one press that is taken, then no more while the venue list slides in (a second one
        // would pick the first venue before the test looks)
        assertTrue("picked", pressUntil(emulator, -5, () -> MainMenuScreen.gameType == 1));
        assertTrue("venues", emulator.waitFor(30000, () -> LayoutFonts.currentPanel != modes && LayoutFonts.transitionState == 1));
        // only the first venue is open at the start; no trophies yet
        assertTrue(MainMenuScreen.isUnlocked(0));
        assertFalse(MainMenuScreen.isUnlocked(1));
        assertFalse(MainMenuScreen.hasTrophy(0));
        MenuList venues = (MenuList) LayoutFonts.currentPanel;
        assertEquals(4, venues.items.size());
        assertTrue(((com.dorbeno.j2me.lib.gui.control.MenuItem) venues.items.elementAt(1)).locked);
        // the first venue: one character to pick, then the tournament table
        assertTrue("character select", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.playerSetup));
        assertEquals(1, CharacterSelect.slotCount);
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        // fire leaves the character select; no key after it while the table loads, as a press held
        // over from the loading would pass the table by
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("table", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 9));
        assertEquals(0, MainMenuScreen.venue);
        assertTrue("first match", pressUntil(emulator, -5, () -> GameApp.gameScreen.stage == 3));
        // the venues have the standard board, not the pub one
        assertTrue(GameScreen.dartboardImage != null);
        assertTrue(GameScreen.pubDartboardImage == null);
    }
}
