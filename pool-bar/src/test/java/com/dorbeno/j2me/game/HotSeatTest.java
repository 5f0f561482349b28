/*
 * Chooses killer under multiplayer, raises the player count to four on the count screen, plays the
 * break and checks that the count survives and the turn then moves on.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Menu;
import unnamed.SceneCanvas;

/**
 * Hot-seat for more than two: MULTIPLAYER, killer; the player count screen (state 17) takes four
 * players, who keep it through the break.
 */
public class HotSeatTest {
    @Test
    public void fourPlayersPlayTheBreak() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(5));
        Menu types = (Menu) RecordsTest.scene("ballTypeMenu");
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == types);
        Play.until(emu, -2, () -> types.getSelected() == RecordsTest.scene("killerButton"));
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2 && Match.phase == 17);
        // Each press changes the count; Play.until fails if four is not reached within ten
        // presses.
        Play.until(emu, -1, () -> Match.playerCount == 4);
        Play.until(emu, Play.FIRE, () -> Match.phase != 17);
        assertEquals(4, Match.playerCount);
        Play.until(emu, Play.KEY5, () -> Match.phase == 4);
        assertTrue("the break judged", emu.waitFor(40000, () -> Match.phase == 5));
        assertEquals("four players still", 4, Match.playerCount);
        // The judged break (phase 5) still names shooter 0; only the FIRE below moves the turn to
        // player 1.
        assertEquals("killer: the shot's result names its shooter", 0, Match.currentPlayer);
        Play.until(emu, Play.FIRE, () -> Match.phase != 5);
        assertEquals("one shot each: player 2's turn", 1, Match.currentPlayer);
    }
}
