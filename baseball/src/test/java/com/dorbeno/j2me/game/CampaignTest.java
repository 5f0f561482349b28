/*
 * Plays a world-tour run through Play's menu and key helpers. A locked tier shows a notice first;
 * tier 0 then shows a level card and an opponent card; a 6-2 win unlocks a world and moves to the
 * next level. A 1-4 loss returns to the menu, and retrying restarts the same stage.
 */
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
        // Fire is pressed until the locked-tier notice gives way to the team menu again.
        p.pressUntil("notice closed", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("teamMenu"));
        p.choose("teamMenu", 1);                          // tier 0
        assertTrue(TribalGame.tierChosen);
        p.until("level card", () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        int level = TribalGame.level;
        p.pressUntil("opponent card", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        assertEquals(level, TribalGame.matchIndex);       // tier 0: opponent = level
        String card = cardText();                         // its last rating is teamStats 8 as a percentage
        // The percentage uses integer division, so a stat of 75 gives 100 * 85 / 85 = 100% and a
        // stat of 0 gives 11%.
        assertTrue(card, card.endsWith(": " + 100 * (TribalGame.teamStats[level][8] + 10) / 85 + "%"));
        p.pressUntil("match", Play.FIRE, () -> GameApp.mode == 2);
        // The world count is read before the match so the unlock can be shown as an increase.
        int worlds = Play.unlocked()[1];
        p.finishMatch(6, 2);
        p.until("unlock notices", () -> ScreenManager.currentScreen == Play.screen("resultScreen"));
        assertTrue("a world more", Play.unlocked()[1] > worlds);
        p.pressUntil("next level", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        assertEquals(level + 1, TribalGame.level);

        // next level's match, lost this time
        p.pressUntil("opponent card", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        p.pressUntil("match", Play.FIRE, () -> GameApp.mode == 2);
        // The stage is saved before the loss so the retry can be checked against it.
        int world = game.engine.BaseballScreen.stage;
        p.finishMatch(1, 4);
        p.until("lost", () -> ScreenManager.currentScreen == ScreenManager.menu);
        p.pressUntil("same world again", Play.FIRE, () -> GameApp.mode == 2 && game.engine.BaseballScreen.isInPlay()); // try again
        assertEquals(world, game.engine.BaseballScreen.stage);
    }

    /** The opponent card's lines as shown. */
    static String cardText() {
        Object card = Play.screen("statsScreen");
        try {
            // The lines field is read through reflection, and any failure to reach it is turned
            // into an AssertionError.
            java.lang.reflect.Field f = card.getClass().getDeclaredField("lines");
            f.setAccessible(true);
            return String.join(" ", (java.util.Vector<String>) f.get(card));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
