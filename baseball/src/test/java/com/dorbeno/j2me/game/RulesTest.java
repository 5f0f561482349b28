package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import game.engine.ScreenManager;
import game.engine.TribalGame;

import org.junit.Test;

/** Opponent browsing wraps over the unlocked ones and steps over entry 0 */
public class RulesTest {
    @Test
    public void opponentBrowsingWraps() {
        Play p = new Play();
        Play.unlocked()[0] = 2;                          // opponents 0..2 unlocked
        p.choose(TribalGame.mainMenu, 1);
        p.choose("modeMenu", 1);
        p.choose("worldMenu", 1);
        p.until("opponent card", () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        assertEquals(0, TribalGame.matchIndex);
        p.pressUntil("opponent 1", -4, () -> TribalGame.matchIndex == 1);   // right
        p.pressUntil("opponent 2", -4, () -> TribalGame.matchIndex == 2);
        p.pressUntil("wraps", -4, () -> TribalGame.matchIndex != 2);      // 0 is marked 0 in tierSequence
        assertEquals(1, TribalGame.matchIndex);
        p.pressUntil("back", -3, () -> TribalGame.matchIndex != 1);      // left: past 0 backwards to the last unlocked
        assertEquals(2, TribalGame.matchIndex);
    }
}
