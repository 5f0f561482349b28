package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A quick game's end (the "force win" cheat ends the clock with six catches): the catches'
 * total weight enters the first score table under the angler's name (the fish the second, the
 * score the third), the score list follows,
 * then the main menu, with the tables saved; the next start does not ask the name again.
 */
public class QuickEndTest {
    @Test
    public void catchesEnterTheScoreTables() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        String first = GameScreen.playerName;
        d.until(Driver.UP, "name changed", () -> !GameScreen.playerName.equals(first));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        String name = GameScreen.playerName;
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        for (int key : new int[] { 42, 35, 49, 51, 55, 57 })
            d.e.press(key, 100);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object win = Driver.field(GameScreen.class, "helpView");
        d.until(Driver.DOWN, "force win", () -> GameScreen.currentFish.getSelected() == win);
        d.until(Driver.FIRE, "round over", () -> GameScreen.gameState.state == 10);
        assertEquals("clock ended", 0, GameScreen.elapsedMillis);
        assertTrue("total weight", GameScreen.cursorX > 0);
        boolean named = false;
        for (int i = 0; i < 5; i++)
            named |= name.equals(GameApp.hiscoreTable.getName(0, i)) && GameApp.hiscoreTable.getScore(0, i) == GameScreen.cursorX;
        assertTrue("name in the table", named);
        d.until(Driver.FIRE, "score list", () -> (Boolean) Driver.field(GameScreen.class, "confirmed"));
        for (int list = 1; list < 3; list++) // the biggest fish and the score, too
            assertTrue("name in table " + list, RoundScoresTest.named(GameApp.hiscoreTable, list, name).size() > 0);
        d.until(Driver.FIRE, "main menu", () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        assertNotNull("tables saved", Emulator.records("hiscore"));

        // the next run: the play screen starts with no name, the start reads the stored one
        GameScreen.debugMode = false;
        GameScreen.playerName = "";
        ((GameApp) Application.instance).startApp();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        assertTrue("fishing", d.showing(GameApp.gameScreen, 10000));
        assertTrue("name not asked again", GameScreen.debugMode);
        assertEquals(name, GameScreen.playerName);
    }
}
