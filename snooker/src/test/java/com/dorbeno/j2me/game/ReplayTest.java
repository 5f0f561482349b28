package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * After a shot: the replay menu plays the last shot and the last break, saves the break under a
 * name, and the saved replay plays again from the records menu; listing the names leaves their
 * store closed.
 */
public class ReplayTest {

    /** A shot's result (outcome, foul) waits for fire; back there opens the replay menu. */
    private static boolean result() {
        int state = GameScreen.game.currentState;
        return state == GameLogic.stateOutcome || state == GameLogic.stateFoul;
    }

    private static void replays(Emulator emu, GuiControl item, String what) {
        assertTrue("replay menu", Play.until(emu, Play.BACK, () -> GameScreen.dialogOpen));
        assertTrue(what, Play.until(emu, Play.DOWN, () -> GameScreen.menuReplay.getSelected() == item));
        assertTrue(what + " plays", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateReplay));
        assertTrue(what + " ends", Play.until(emu, Play.YES, ReplayTest::result));
    }

    @Test
    public void lastShotLastBreakSaveAndLoad() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        for (int i = 0; i < 4 && !result(); i++) {           // a pot plays on; the computer may break
            Play.shoot(emu);
            emu.waitFor(60000, () -> result() || GameScreen.game.currentState == GameLogic.stateAim);
        }
        replays(emu, GameScreen.controlReplayLastShot, "last shot");
        replays(emu, GameScreen.controlReplayLastBreak, "last break");
        assertTrue(Play.until(emu, Play.BACK, () -> GameScreen.dialogOpen));
        assertTrue(Play.until(emu, Play.DOWN, () -> GameScreen.menuReplay.getSelected() == GameScreen.controlReplaySave));
        assertTrue("slots to save in", Play.until(emu, Play.FIRE,
                () -> ScreenStack.currentContainer == FrontEnd.menuRecordsReplays && FrontEnd.savingReplay));
        assertTrue("name question", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog));
        Play.yes(emu);
        String name = new String(Emulator.records("replay_names")[0]);
        assertFalse("named replay stored", name.startsWith(MultiLingual.get(66)));
        assertTrue("back at the table", emu.waitFor(8000, () -> ScreenStack.currentContainer == GameApp.gameScreen));

        assertTrue("main menu", Play.pauseMenu(emu, GameScreen.controlMainMenu, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuMain.getSelected() == FrontEnd.controlRecords));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuRecords));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuRecords.getSelected() == FrontEnd.controlRecordsReplays));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuRecordsReplays));
        assertTrue("the saved replay plays", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen
                && GameScreen.game.currentState == GameLogic.stateReplay));
        assertEquals(FrontEnd.eMenuReplay, FrontEnd.gameType);

        // Listing the names above left their store closed, so remaking the stores replaces it.
        GameApp.wipeReplayRMS();
        assertEquals("five name slots", 5, Emulator.records("replay_names").length);
    }
}
