package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.ui.UiApplication;

import org.junit.Test;

public class QuickMatchTest {

    /** From the start to the character screen of a one-player quick match (fire on each menu). */
    static Emulator toCharacterSelect() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu));
        assertTrue("modes", pressUntil(emulator, -5, () -> MainMenuScreen.gameMode == 1
                && LayoutFonts.currentPanel instanceof MenuList && ((MenuList) LayoutFonts.currentPanel).items.size() == 9
                && LayoutFonts.transitionState == 1));
        // for one player the quick match entry is left out: its game (gameType 0) is the 501 entry,
        // the seventh (up from the tournament, the first entry offered)
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        assertEquals(1, modes.selectedIndex);
        assertTrue(moveUntil(emulator, -1, () -> modes.selectedIndex == 6));
        assertTrue("character select", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.playerSetup));
        return emulator;
    }

    /** From the character select: confirmed, the match, the bull-off passed by fire, the 501 leg. */
    static GameScreen to501Leg(Emulator emulator) {
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        // fire leaves the character select; no key after it while the match loads (a held-over press would throw)
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("match", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 3));
        GameScreen game = GameApp.gameScreen;
        assertTrue("leg", pressUntil(emulator, -5, () -> game.stage == 4 && game.playerTwo.state == 1));
        return game;
    }

    @Test
    public void characterSelectBullOffTheLegOf501AndItsSave() throws Exception {
        Emulator emulator = toCharacterSelect();
        assertEquals(0, MainMenuScreen.gameType);
        // the first slot claims its character, the second is left on the last one and steps back
        // (freeing the first slot's); the first slot then claims that last one: the second slot
        // moves to a free character
        assertTrue("first claimed", touchUntil(emulator, () -> CharacterSelect.slotOwners[0] == 0));
        assertTrue(moveUntil(emulator, -4, () -> CharacterSelect.slotChoices[1] == 7));
        assertTrue("back", OptionsHelpTest.touchRightUntil(emulator, () -> CharacterSelect.slotOwners[0] == -1));
        assertTrue(moveUntil(emulator, -4, () -> CharacterSelect.slotChoices[0] == 7));
        assertTrue("last claimed", touchUntil(emulator, () -> CharacterSelect.slotOwners[7] == 0));
        assertEquals(-1, CharacterSelect.slotOwners[CharacterSelect.slotChoices[1]]);
        // the select soft key (touch at the bottom left) claims a character for each of the two slots
        assertTrue("confirmed", touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        // fire leaves the character select; no key after it while the match loads (a held-over press would throw)
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("match", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 3));
        GameScreen game = GameApp.gameScreen;
        assertTrue(game.playerOne instanceof DefaultGameMode);
        assertTrue(game.playerTwo instanceof CountdownDarts);
        // bull-off: the aim freezes with the ring, then the dart is thrown
        assertTrue("ring", pressUntil(emulator, -5, () -> game.playerOne.throwPhase == 1));
        assertTrue("bull-off thrown", pressUntil(emulator, -5, () -> game.playerOne.state >= 2));
        // fire after the bull-off starts the leg
        assertTrue("leg", pressUntil(emulator, -5, () -> game.stage == 4 && game.playerTwo.state == 1));
        assertEquals(501, game.playerTwo.playerScores[0]);
        // a quick match is played on the pub board
        assertTrue(GameScreen.pubDartboardImage != null);
        // the player throws (fire, fire) or the computer opponent does: a dart lands on the board
        BaseDarts leg = game.playerTwo;
        assertTrue("a dart thrown in the leg", pressUntil(emulator, -5,
                () -> leg.dartCount > 0 || leg.playerScores[0] < 501 || leg.playerScores[1] < 501));
        // the device's save event (the BlackBerry global event, through the stand-in) stores the
        // one-player match under its mode's name
        for (int i = 0; i < UiApplication.getUiApplication().listeners.size(); i++) {
            Object listener = UiApplication.getUiApplication().listeners.elementAt(i);
            if (listener instanceof GlobalEventListener) {
                ((GlobalEventListener) listener).eventOccurred(5961289116197897667L, 1, 0, null, null);
            }
        }
        byte[][] saved = Emulator.records("QuickMatch");
        assertTrue("saved", saved != null && saved.length == 1 && saved[0].length > 0);
    }

    static boolean touchUntil(Emulator emulator, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 10; i++) {
            if (emulator.waitFor(300, condition)) {
                return true;
            }
            emulator.touch(20, 470, 200);
        }
        return condition.getAsBoolean();
    }
}
