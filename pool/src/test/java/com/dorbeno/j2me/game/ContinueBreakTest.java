package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A quick match quit while the player has the cue ball in hand for the break continues with it in hand. */
public class ContinueBreakTest {
    @Test
    public void theBallInHandIsKept() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 1);          // EASY
        Play.pick(emu, 3);          // 9-ball
        emu.press(Play.FIRE, 500);  // the opponent on show
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        assertTrue("intro", emu.waitFor(10000, () -> PoolGame.engine.state == 0));
        Play.fireOnce(emu, 0);      // past the intro: the first visit
        assumeTrue("the player breaks", emu.waitFor(10000, () -> PoolGame.engine.state == 1) && PoolGame2.activePlayer == 0);
        Play.fireOnce(emu, 1);      // the cue ball in hand: placing it
        assertTrue("placing", emu.waitFor(10000, () -> PoolGame.engine.state == 10));
        Play.openGameMenu(emu);
        assumeTrue("the cue ball in hand when stored", PoolGame2.needsCueMove);
        Play.pickGameMenu(emu, 5);  // MAIN MENU
        assertTrue("quit asked", emu.waitFor(10000, () -> GameApp.state == 1 && SceneCanvas.currentScreen == SceneCanvas.textDialog && SceneCanvas.state == 1));
        Play.yes(emu);
        assertTrue("saved", emu.waitFor(10000, () -> stored() == 1));
        assertTrue("main menu", emu.waitFor(10000, () -> SceneCanvas.currentScreen == MainMenuScreen.mainMenu));
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH continues the match
        assertTrue("back at the table", emu.waitFor(10000, () -> GameApp.state == 2 && PoolGame.engine.state == 1));
        assertTrue("still in hand", PoolGame2.needsCueMove);
        Play.fireOnce(emu, 1);      // fire takes the cue ball in hand again
        assertTrue("placing again", emu.waitFor(10000, () -> PoolGame.engine.state == 10));
        // the same past the break shot (a foul's ball in hand later in the frame)
        PoolGame2.shotCount = 2;
        Play.openGameMenu(emu);
        Play.pickGameMenu(emu, 5);  // MAIN MENU
        assertTrue("quit asked again", emu.waitFor(10000, () -> GameApp.state == 1 && SceneCanvas.currentScreen == SceneCanvas.textDialog && SceneCanvas.state == 1));
        Play.yes(emu);
        assertTrue("main menu again", emu.waitFor(10000, () -> SceneCanvas.currentScreen == MainMenuScreen.mainMenu));
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH continues the match
        assertTrue("at the table again", emu.waitFor(10000, () -> GameApp.state == 2 && PoolGame.engine.state == 1));
        assertEquals("past the break", 2, PoolGame2.shotCount);
        assertTrue("in hand past the break", PoolGame2.needsCueMove);
    }

    private static int stored() {
        try {
            byte[][] records = Emulator.records("quick");
            return records == null ? 0 : records.length;
        } catch (Exception notYet) {
            return 0;
        }
    }
}
