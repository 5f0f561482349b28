/*
 * Enters a solo match, sets the player's score to 4 and unlocks entry 1 to 3, then leaves to the
 * main menu and quits through its question. It reads the records the emulator holds for options,
 * game and locale. It then restores the app instance, overwrites the state the match left, and
 * calls the private loadGame to check that the saved match and score come back with mode 0.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import game.engine.BaseballScreen;
import game.engine.GameMidlet;
import game.engine.ScreenManager;
import game.engine.TribalGame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Quit asks first; on exit the match in play, the unlocks and the language are saved. */
public class SaveTest {
    /**
     * Counts a store as present only when it holds at least one record. Any exception counts as
     * absent, so the polling below keeps waiting instead of failing.
     */
    static boolean stored(String name) {
        try {
            return Emulator.records(name) != null && Emulator.records(name).length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void quitSavesMatchAndUnlocks() throws Exception {
        Play p = new Play();
        GameMidlet app = GameMidlet.instance;
        p.startSolo();
        p.dismissPrompt();
        BaseballScreen.gameState.scores[0] = 4;
        Play.unlocked()[1] = 3;
        p.pause();
        p.choose(BaseballScreen.menu, 3);                 // quit to menu
        p.until("main menu", () -> ScreenManager.currentScreen == TribalGame.mainMenu);
        p.choose(TribalGame.mainMenu, 5);                 // quit
        assertEquals("asks first", ScreenManager.menu, ScreenManager.currentScreen);
        // A closed display also ends the presses, since quitting may remove it before the stores
        // are seen; the next wait still requires both stores.
        p.pressUntil("quit", Play.FIRE, () -> p.emu.display() == null || stored("options") && stored("game"));
        p.until("saved", () -> stored("options") && stored("game"));
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(Emulator.records("options")[0]));
        // DataInputStream reads fields in the writer's order, so these reads depend on that
        // layout: two ints here, then a leading boolean in the game record.
        assertEquals(1, options.readInt());
        assertEquals(3, options.readInt());
        DataInputStream game = new DataInputStream(new ByteArrayInputStream(Emulator.records("game")[0]));
        assertTrue("a match in play", game.readBoolean());
        assertNotNull(Emulator.records("locale"));

        // the next start reads the match back
        GameMidlet.instance = app;
        // Each value is set to differ from the saved one, so the asserts after loadGame pass only
        // if it restores them.
        BaseballScreen.gameOver = true;
        BaseballScreen.gameState.scores[0] = 0;
        TribalGame.mode = 1;
        // loadGame is private and static, so it is made accessible first and invoked with a null
        // target.
        java.lang.reflect.Method load = GameApp.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(null);
        assertTrue(BaseballScreen.isInPlay());
        assertEquals(4, BaseballScreen.gameState.scores[0]);
        assertEquals(0, TribalGame.mode);
    }
}
