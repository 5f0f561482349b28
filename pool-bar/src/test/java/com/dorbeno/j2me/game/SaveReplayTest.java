package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Menu;
import unnamed.SceneCanvas;

/**
 * Saving a replay: after the break of a multiplayer game the in-game menu's "save replay" opens
 * the five named slots; the first empty one takes the replay under the game's name. Back at the
 * main menu, records, saved replays: the slot loads and its break is played back.
 */
public class SaveReplayTest {
    static String slot0() {
        try {
            byte[][] names = Emulator.records("replay_names");
            return names == null || names.length == 0 ? "" : new String(names[0], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void theBreakIsSavedToTheFirstSlotAndPlayedBack() {
        Emulator emu = Play.multiplayerBreak();

        // opening the menu selects the item above the last one
        Play.until(emu, -7, () -> GameScreen.historyPanel.items.indexOf(GameScreen.historyPanel.getSelected()) == 2);
        Play.until(emu, -2, () -> GameScreen.historyPanel.items.indexOf(GameScreen.historyPanel.getSelected()) == 3);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.replayMenu);
        Play.until(emu, Play.FIRE, () -> slot0().indexOf(" : ") > 0);

        Play.until(emu, -6, () -> GameApp.currentMode == 2);
        Play.until(emu, Play.FIRE, () -> Match.phase == 1);
        Play.until(emu, -7, () -> (Boolean) ConcedeTest.field("dialogOpen"));
        Play.until(emu, -2, () -> GameScreen.mainMenu.getSelected() == ConcedeTest.field("exitButton"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.mainMenu);
        Play.until(emu, -2, () -> GameMainScreen.mainMenu.getSelected() == GameMainScreen.mainMenu.items.elementAt(1));
        Menu records = (Menu) RecordsTest.scene("recordMenu");
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == records);
        Play.until(emu, -2, () -> records.getSelected() == records.items.elementAt(3));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.replayMenu);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        assertTrue("the saved break played back", emu.waitFor(20000, () -> GameMainScreen.gameMode == 4 && Match.phase == 6));
    }
}
