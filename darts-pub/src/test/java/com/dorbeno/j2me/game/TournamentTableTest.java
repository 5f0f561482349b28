/*
 * Drives the emulated game from the main menu into a one-player tournament with a character other
 * than the first, then wins two matches through the cheat menu and follows the bracket. winMatch
 * takes the game from the table through a forced win and back to the table, and slotOf finds where
 * the player was drawn. After each win the test checks drawPhase and the player's place in the
 * next round's draw array. It then waits until the box's animated target (finalX, finalY) reaches
 * the position the test computes itself.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import net.rim.device.api.system.KeyListener;

import org.junit.Test;

public class TournamentTableTest {

    /** Wins the match under way by the cheat menu's force win and leaves its result for the table. */
    private static void winMatch(Emulator emulator, GameScreen game) {
        // Each step presses or touches until the game's state answers, so it does not depend on
        // frame timing; the assertion messages name the stages: 3 or 4 for the match, 7 for the
        // result, 9 for the table.
        assertTrue("match", pressUntil(emulator, -5, () -> game.stage == 3 || game.stage == 4));
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        // The pause menu, and then the cheat menu, are scrolled until the wanted entry is selected
        // rather than by a fixed count of moves, so the order of either menu does not matter.
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.pauseMenu.getSelectedItem() == GameScreen.buttonCheats));
        assertTrue("cheats", pressUntil(emulator, -5, () -> game.cheatsShown));
        assertTrue(moveUntil(emulator, -2, () -> GameScreen.cheatMenuLayout.getSelectedItem() == GameScreen.buttonWinSet));
        assertTrue("result", pressUntil(emulator, -5, () -> game.stage == 7));
        assertEquals("won", 0, game.phase);
        assertTrue("table", pressUntil(emulator, -5, () -> game.stage == 9));
    }

    /**
     * Linear search by value that returns the first index holding player, or -1 when the draw has
     * no such entry; the callers assert that the index is not -1.
     */
    private static int slotOf(int[] draw, int player) {
        for (int i = 0; i < draw.length; i++) {
            if (draw[i] == player) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theTableMovesThePlayerIntoTheSecondRoundAndTheFinal() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        // Types the same key sequence that TrophyTest calls the cheat code, each key down then up,
        // on the BlackBerry key listener; winMatch needs the cheat menu it opens.
        KeyListener keys = BlackBerryKeysTest.listener();
        for (char c : "QAWRZCAQ".toCharArray()) {
            keys.keyDown(c, 0);
            keys.keyUp(c, 0);
        }
        assertTrue("modes", pressUntil(emulator, -5, () -> MainMenuScreen.gameMode == 1 && LayoutFonts.currentPanel instanceof MenuList
                && ((MenuList) LayoutFonts.currentPanel).items.size() == 9 && LayoutFonts.transitionState == 1));
        // Kept so the next wait can tell the venue list from the mode list once the panel changes.
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        assertTrue("picked", pressUntil(emulator, -5, () -> MainMenuScreen.gameType == 1));
        assertTrue("venues", emulator.waitFor(30000, () -> LayoutFonts.currentPanel != modes && LayoutFonts.transitionState == 1));
        assertTrue("character select", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.playerSetup));
        // a character other than the first (every slot of a draw nothing filled reads as player 0)
        assertTrue(moveUntil(emulator, -4, () -> CharacterSelect.slotChoices[0] != 0));
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        // The table is stage 9 of the game screen and is only waited for once GameApp is in state
        // 2.
        assertTrue("table", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 9));
        GameScreen game = GameApp.gameScreen;
        // The local player's character from the first draw slot; slotOf later looks it up by this
        // value in each round's draw.
        int player = GameScreen.indices[0];
        assertTrue(player != 0);
        // Vertical distance from one first-round box to the next.
        int step = GameScreen.boxHeight + GameScreen.cellGapY;

        // the first match won: the table's second round holds the player, whose box is moved to it
        winMatch(emulator, game);
        assertEquals(1, GameScreen.drawPhase);
        int second = slotOf(GameScreen.keyTimes, player);
        assertTrue("in the second round's draw", second >= 0);
        // Second column: the left margin of 8 design units scaled to the screen, plus one box
        // width and one horizontal gap.
        int secondX = ScaledCanvas.toScreenX(8) + GameScreen.boxWidth + GameScreen.cellGapX;
        // A second-round box sits level with the middle of the pair of first-round boxes it joins.
        // With boxHeight 20 and cellGapY 4 the pair spans 44 and its middle is 22, so the box top
        // is 12 below marginY. Each further slot moves it down 2 * 24 = 48.
        int secondY = GameScreen.marginY + ((GameScreen.boxHeight * 2 + GameScreen.cellGapY >> 1) - (GameScreen.boxHeight >> 1)) + step * 2 * second;
        assertTrue("to the second round's box " + secondX + "," + secondY + ": " + GameScreen.finalX + "," + GameScreen.finalY,
                emulator.waitFor(30000, () -> GameScreen.finalX == secondX && GameScreen.finalY == secondY));

        // the second won: the bracket slides a column and the player's box goes to the final
        winMatch(emulator, game);
        assertEquals(2, GameScreen.drawPhase);
        int last = slotOf(GameScreen.keyCounts, player);
        assertTrue("in the final's draw", last >= 0);
        int finalX = secondX;   // the final's column, once the bracket has slid a column left
        // A final box centres on four first-round boxes. With the same numbers they span 4 * 20 +
        // 3 * 4 = 92, so the box top is 46 - 10 = 36 below marginY, and each slot moves it down 4
        // * 24 = 96.
        int finalY = GameScreen.marginY + ((GameScreen.boxHeight * 4 + GameScreen.cellGapY * 3 >> 1) - (GameScreen.boxHeight >> 1)) + step * 4 * last;
        assertTrue("to the final's box " + finalX + "," + finalY + ": " + GameScreen.finalX + "," + GameScreen.finalY,
                emulator.waitFor(30000, () -> GameScreen.compY == GameScreen.boxWidth + GameScreen.cellGapX
                        && GameScreen.finalX == finalX && GameScreen.finalY == finalY));
        // Leaving the table once more starts the final's match.
        assertTrue("the final", pressUntil(emulator, -5, () -> game.stage == 3 || game.stage == 4));
    }
}
