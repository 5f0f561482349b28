package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.engine.ScreenManager;
import game.engine.TribalGame;

import org.junit.Test;

/** World tour: tiers of four levels; a won level unlocks worlds and opponents. */
public class CampaignTest {
    @Test
    public void winningALevelUnlocksAndMovesOn() {
        Play p = new Play();
        p.choose(TribalGame.mainMenu, 1);
        p.choose("modeMenu", 2);
        assertEquals(1, TribalGame.mode);
        p.choose("teamMenu", 2);                          // tier 1 is locked at first
        assertEquals(ScreenManager.menu, ScreenManager.currentScreen);
        p.emu.press(Play.FIRE, 300);
        p.choose("teamMenu", 1);                          // tier 0
        assertTrue(TribalGame.tierChosen);
        p.until("level card", () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        int level = TribalGame.level;
        p.emu.press(Play.FIRE, 300);
        p.until("opponent card", () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        assertEquals(level, TribalGame.matchIndex);       // tier 0: opponent = level
        p.emu.press(Play.FIRE, 300);
        p.until("match", () -> GameApp.mode == 2);
        int worlds = Play.unlocked()[1];
        p.finishMatch(6, 2);
        p.until("unlock notices", () -> ScreenManager.currentScreen == Play.screen("resultScreen"));
        assertTrue("a world more", Play.unlocked()[1] > worlds);
        for (int i = 0; i < 4 && ScreenManager.currentScreen == Play.screen("resultScreen"); i++) {
            p.emu.press(Play.FIRE, 300);
        }
        p.until("next level", () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        assertEquals(level + 1, TribalGame.level);

        p.emu.press(Play.FIRE, 300);                      // next level's match, lost this time
        p.until("opponent card", () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        p.emu.press(Play.FIRE, 300);
        p.until("match", () -> GameApp.mode == 2);
        int world = game.engine.BaseballScreen.stage;
        p.finishMatch(1, 4);
        p.until("lost", () -> ScreenManager.currentScreen == ScreenManager.menu);
        p.emu.press(Play.FIRE, 300);                      // try again
        p.until("same world again", () -> GameApp.mode == 2 && game.engine.BaseballScreen.isInPlay());
        assertEquals(world, game.engine.BaseballScreen.stage);
    }
}
