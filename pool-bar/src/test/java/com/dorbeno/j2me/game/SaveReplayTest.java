package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Saving a replay: after the break of a multiplayer game the in-game menu's "save replay" opens
 * the five named slots; the first empty one takes the replay under the game's name.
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
    public void theBreakIsSavedToTheFirstSlot() {
        Emulator emu = Play.multiplayerBreak();

        // opening the menu selects the item above the last one
        Play.until(emu, -7, () -> GameScreen.historyPanel.items.indexOf(GameScreen.historyPanel.getSelected()) == 2);
        Play.until(emu, -2, () -> GameScreen.historyPanel.items.indexOf(GameScreen.historyPanel.getSelected()) == 3);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.replayMenu);
        Play.until(emu, Play.FIRE, () -> slot0().indexOf(" : ") > 0);
    }
}
