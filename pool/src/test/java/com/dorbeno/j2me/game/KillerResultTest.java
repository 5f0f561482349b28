/*
 * Plays a three-player killer frame by pressing fire until the engine reaches state 12, with every
 * life count cut to one first to end it sooner. It then reads the rows of GameScreen's private
 * static gameTimer dialog through reflection and expects exactly two, "PLAYER n" and "WINS".
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.TextDialog;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Killer for three: the frame's result names the last player with lives, "PLAYER n" over "WINS". */
public class KillerResultTest {
    @Test
    public void theResultNamesTheWinner() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 4);          // MULTIPLAYER
        Play.pick(emu, 5);          // killer
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        Play.fireUntil(emu, 19);    // the player count
        // Eight DOWN presses reach the least count, which KillerTest shows is 2; one UP then gives
        // 3.
        for (int i = 0; i < 8; i++) {
            emu.press(Play.DOWN, 100);
        }
        emu.press(Play.UP, 100);
        assertEquals(3, PoolGame2.playerCount);
        emu.press(Play.FIRE, 100);
        assertTrue("first turn", emu.waitFor(3000, () -> PoolGame.engine.state == 1));
        // Shortened: the frame as the players reach it with one life left each.
        PoolGame2.playerScores[0] = PoolGame2.playerScores[1] = PoolGame2.playerScores[2] = 1;
        long end = System.currentTimeMillis() + 240000;
        while (PoolGame.engine.state != 12 && System.currentTimeMillis() < end) {
            // Fire is held back while screenState is nonzero or the engine is in state 5.
            if (PoolGame.screenState == 0 && PoolGame.engine.state != 5) {
                emu.press(Play.FIRE, 300);
            } else {
                Emulator.sleep(100);
            }
        }
        assertEquals("frame over", 12, PoolGame.engine.state);
        int winner = PoolGame2.getLeadingPlayer();
        assertTrue("one player has lives", PoolGame2.playerScores[winner] > 0);
        // Private field names; renaming gameTimer or TextDialog.rows breaks this test, and
        // get(null) relies on gameTimer being static.
        Field f = GameScreen.class.getDeclaredField("gameTimer");
        f.setAccessible(true);
        Field r = TextDialog.class.getDeclaredField("rows");
        r.setAccessible(true);
        StringBuffer text = new StringBuffer();
        for (Object row : (Vector<?>) r.get(f.get(null))) {
            text.append(((Object[]) row)[1]).append('|');
        }
        // The '|' after each row shows the wrapping; winner + 1 turns the 0-based index into the
        // shown number.
        assertEquals("PLAYER " + (winner + 1) + "|WINS|", text.toString());
    }
}
