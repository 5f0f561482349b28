package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import game.engine.BaseballScreen;
import game.engine.ScreenManager;
import game.engine.TribalGame;
import game.engine.VehicleController;

import org.junit.Test;

/** A match played to its end (the second half's last pitch); the next match starts with the first half. */
public class NextMatchTest {
    @Test
    public void nextMatchStartsWithTheFirstHalf() {
        Play p = new Play();
        p.startSolo();
        VehicleController gs = BaseballScreen.gameState;
        p.dismissPrompt();
        assertEquals("player bats first", 0, gs.currentSide);
        p.until("ball in flight", () -> gs.state == 4);
        // as in the second half with two outs and the score level: a run or a strike ends the match
        gs.roundCount = 1;
        gs.stage = 2;
        gs.scores[0] = 0;
        gs.scores[1] = 0;
        p.until("match over", () -> BaseballScreen.intro);
        p.until("match left", () -> GameApp.mode == 1);
        // back at the main menu: PLAY (a question first, if any, answered yes), SOLO, the world
        p.choose(TribalGame.mainMenu, 1);
        p.pressUntil("mode menu", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("modeMenu"));
        p.choose("modeMenu", 1);
        p.choose("worldMenu", 1);
        p.until("opponent card", () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        p.pressUntil("next match", Play.FIRE, () -> GameApp.mode == 2 && BaseballScreen.isInPlay());
        p.until("its first pitch", () -> gs.state >= 2);
        assertEquals("first half", 0, gs.roundCount);
        assertEquals("player bats first", 0, gs.currentSide);
    }
}
