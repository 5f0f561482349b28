/*
 * Runs one match on the emulator. It enters the cheat code at the menu, plays two points and
 * checks that the serve has passed, then suspends and resumes the app and releases its pause with
 * key 5, and finally forces a win from the pause menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The match: serve and rally to points, the serve passing every two; the phone's pause waits for
 * 5; the cheat code's FORCE WIN.
 */
public class MatchTest {

    @Test
    public void serveRallyPauseAndCheat() {
        Emulator e = Play.toMenu();
        // The cheat flag must be set before the match starts so that the pause menu offers FORCE
        // WIN.
        for (int key : new int[] {49, 51, 55, 57}) e.press(key, 100); // 1 3 7 9
        assertTrue("cheat code", GameCore.cheatEnabled);
        Play.toMatch(e, 2);
        assertEquals("the computer plays with the opponent's skill", 2, GameLogic.difficultyLevels[1]);

        assertEquals(0, Play.logic().servingSide);
        Play.playPoint(e);
        Play.playPoint(e);
        // FIRE steps past the point's display until gameState is 1, and only then is servingSide
        // read.
        assertTrue(e.waitFor(3000, () -> {
            if (Play.logic().gameState == 1) return true;
            e.press(Play.FIRE, 300);
            return false;
        }));
        assertEquals("the serve passes every two points", 1, Play.logic().servingSide);

        GameApp app = (GameApp) Application.instance;
        // pauseApp followed by startApp acts like the phone suspending and resuming the app; the
        // game stays paused through FIRE and is released only by key 53, the 5.
        app.pauseApp();
        app.startApp();
        assertTrue("PAUSED: PRESS 5", GameCore.paused);
        e.press(Play.FIRE, 200);
        assertTrue(GameCore.paused);
        e.press(53, 300);
        assertFalse(GameCore.paused);

        assertTrue("next serve", e.waitFor(5000, () -> {
            if (Play.logic().gameState == 1) return true;
            e.press(Play.FIRE, 300);
            return false;
        }));
        // Three DOWNs from resume reach FORCE WIN, which gives player 0 eleven points and so one
        // round.
        e.press(Play.LEFT_SOFT, 300); // pause menu: resume, sound, quit, FORCE WIN
        e.press(Play.DOWN, 200);
        e.press(Play.DOWN, 200);
        e.press(Play.DOWN, 200);
        e.press(Play.FIRE, 500);
        assertEquals("eleven points win the game", 11, Play.logic().scores[0]);
        assertEquals(1, MatchScreen.roundScores[0]);
    }
}
