/*
 * Starts tournament mode, where the first match opens straight from the mode menu against opponent
 * 1, with teamStats[1] as the difficulty table. A 7 to 3 win must score 7 plus a 5-point bonus,
 * and FIRE on the result starts opponent 2. Setting the index to 11 and winning again must end the
 * run with no bonus round and show the final menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import game.engine.ScreenManager;
import game.engine.TribalGame;
import game.engine.VehicleController;

import org.junit.Test;

/** Tournament: opponents one after another, bonus per opponent, a running total. */
public class TournamentTest {
    @Test
    public void wonMatchAddsBonusAndBringsNextOpponent() throws Exception {
        Play p = new Play();
        p.choose(TribalGame.mainMenu, 1);
        p.choose("modeMenu", 3);
        p.until("first match", () -> GameApp.mode == 2);
        assertEquals(2, TribalGame.mode);
        assertEquals(1, TribalGame.matchIndex);
        assertSame(TribalGame.teamStats[1], VehicleController.difficultyTable);
        p.finishMatch(7, 3);
        p.until("result", () -> ScreenManager.currentScreen == TribalGame.statsMenu);
        // score is private, so it is read by reflection from the game canvas instance.
        java.lang.reflect.Field score = TribalGame.class.getDeclaredField("score");
        score.setAccessible(true);
        // Opponent 1 gives a bonus of 1 times 5, so the expected score is 7 + 5 = 12.
        assertEquals(7 + 1 * 5, score.getInt(GameApp.gameCanvas));   // points plus the bonus
        p.pressUntil("second match", Play.FIRE, () -> GameApp.mode == 2 && TribalGame.matchIndex == 2);
        assertSame(TribalGame.teamStats[2], VehicleController.difficultyTable);
        assertFalse("the new match runs", game.engine.BaseballScreen.intro);

        // Index 11 is treated here as the last opponent, so this win ends the run.
        TribalGame.matchIndex = 11;                      // the last opponent: the run ends
        p.finishMatch(5, 1);
        p.until("result", () -> ScreenManager.currentScreen == TribalGame.statsMenu);
        assertFalse("no more bonus rounds", GameApp.gameCanvas.bonusRound);
        p.pressUntil("final score", Play.FIRE, () -> ScreenManager.currentScreen == ScreenManager.menu);
    }
}
