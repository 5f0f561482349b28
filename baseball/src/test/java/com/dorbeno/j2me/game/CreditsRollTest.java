package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import game.engine.ScreenManager;
import game.engine.TextBlock;
import game.engine.TribalGame;

import org.junit.Test;

/** Winning the last level of the last tier rolls the credits, which carry their text. */
public class CreditsRollTest {
    @Test
    public void lastTierEndsWithTheCreditsRoll() {
        Play p = new Play();
        System.arraycopy(new int[]{11, 3, 2}, 0, Play.unlocked(), 0, 3);   // as after tiers 0 and 1
        p.choose(TribalGame.mainMenu, 1);
        p.choose("modeMenu", 2);
        p.choose("teamMenu", 3);                          // tier 2
        p.until("level card", () -> ScreenManager.currentScreen == Play.screen("levelScreen"));
        TribalGame.level = 3;                             // its last level
        p.pressUntil("opponent card", Play.FIRE, () -> ScreenManager.currentScreen == Play.screen("statsScreen"));
        p.pressUntil("match", Play.FIRE, () -> GameApp.mode == 2);
        p.finishMatch(6, 2);
        p.until("tier done", () -> ScreenManager.currentScreen == Play.screen("tierPanel"));
        TextBlock roll = (TextBlock) Play.screen("rankScreen");
        p.pressUntil("credits roll", Play.FIRE, () -> ScreenManager.currentScreen == roll);
        int lines = roll.content.height / ScreenManager.textFont.lineHeight();
        assertTrue("credits text, " + lines + " lines", lines > 10);
        // the roll's speed follows the frame time only up to 100 ms a frame: slower on a busy machine
        assertTrue("the roll runs out", p.emu.waitFor(20000, () -> ScreenManager.currentScreen != roll));
    }
}
