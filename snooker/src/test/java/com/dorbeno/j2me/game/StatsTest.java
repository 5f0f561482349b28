package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A played shot counts in the frame's stats; the ended match adds them to the stats page's totals. */
public class StatsTest {

    @Test
    public void shotsCountIntoTheStatsPage() {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        for (int i = 0; i < 4 && GameScreen.getStat(0, 0) == 0; i++) {  // the computer may break
            Play.shoot(emu);
            emu.waitFor(20000, () -> GameScreen.game.currentState != GameLogic.statePlayShot);
        }
        assertEquals("one shot of the player in this frame", 1, GameScreen.getStat(0, 0));
        assertEquals("no totals yet", 0, GameScreen.getStat(2, 0));
        // concede the one-frame match: the pause menu opens while aiming or during a shot
        for (int i = 0; i < 5 && (GameScreen.game.currentState < 2 || GameScreen.game.currentState > 5); i++) {
            emu.press(Play.FIRE, 700);
        }
        emu.press(Play.BACK, 700);
        if (GameScreen.game.currentState == 10) {
            emu.press(Play.BACK, 700);
        }
        emu.press(Play.FIRE, 700);
        Play.yes(emu);
        assertTrue("conceded", emu.waitFor(3000, () -> GameLogic.gameConceded));
        int shots = GameScreen.getStat(0, 0);
        emu.press(Play.BACK, 700);                            // closes the pause menu
        for (int i = 0; i < 6 && ScreenStack.currentContainer != FrontEnd.menuMain; i++) {
            emu.press(Play.FIRE, 1000);
        }
        assertTrue("match over", ScreenStack.currentContainer == FrontEnd.menuMain);
        assertEquals("the conceded frame's shots count once in the totals", shots, GameScreen.getStat(2, 0));
        for (int code : new int[] {Play.DOWN, Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE}) {
            emu.press(code, 600);
        }
        assertTrue("stats page", ScreenStack.currentContainer == FrontEnd.screenStats);
    }
}
