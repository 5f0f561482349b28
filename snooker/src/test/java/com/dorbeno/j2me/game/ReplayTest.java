package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * After a shot: the replay menu plays the last shot and the last break, saves the break under a
 * name, and the saved replay plays again from the records menu.
 */
public class ReplayTest {

    private static void keys(Emulator emu, int... codes) {
        for (int code : codes) {
            emu.press(code, 700);
        }
    }

    private static void replays(Emulator emu, String what) {
        assertTrue(what, emu.waitFor(3000, () -> GameScreen.game.currentState == GameLogic.stateReplay));
        keys(emu, Play.YES);
        assertTrue(what + " ends", emu.waitFor(3000, () -> GameScreen.game.currentState != GameLogic.stateReplay));
    }

    @Test
    public void lastShotLastBreakSaveAndLoad() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        Play.shoot(emu);
        assertTrue("shot over", emu.waitFor(20000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        keys(emu, Play.BACK);
        assertTrue("replay menu", GameScreen.dialogOpen && GameScreen.menuReplay.getSelected() == GameScreen.controlReplayLastShot);
        keys(emu, Play.FIRE);
        replays(emu, "last shot");
        keys(emu, Play.BACK, Play.DOWN, Play.FIRE);
        replays(emu, "last break");
        keys(emu, Play.BACK, Play.DOWN, Play.FIRE);
        assertTrue("slots to save in", ScreenStack.currentContainer == FrontEnd.menuRecordsReplays && FrontEnd.savingReplay);
        keys(emu, Play.FIRE);
        String name = new String(Emulator.records("replay_names")[0]);
        assertFalse("named replay stored", name.startsWith(MultiLingual.get(66)));
        Play.yes(emu);
        assertTrue("back at the table", emu.waitFor(3000, () -> ScreenStack.currentContainer == GameApp.gameScreen));

        // to the main menu (the pause menu opens while aiming or during a shot)
        for (int i = 0; i < 5 && (GameScreen.game.currentState < 2 || GameScreen.game.currentState > 5); i++) {
            keys(emu, Play.FIRE);
        }
        keys(emu, Play.BACK);
        if (GameScreen.game.currentState == 10) {
            keys(emu, Play.BACK);
        }
        keys(emu, Play.DOWN, Play.DOWN, Play.FIRE);
        Play.yes(emu);
        assertTrue("main menu", emu.waitFor(5000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        keys(emu, Play.DOWN, Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals("the saved replay plays", FrontEnd.eMenuReplay, FrontEnd.gameType);
        assertTrue(emu.waitFor(3000, () -> ScreenStack.currentContainer == GameApp.gameScreen
                && GameScreen.game.currentState == GameLogic.stateReplay));
    }
}
