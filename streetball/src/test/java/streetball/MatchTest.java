package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.GameScreen;

/** The match: the player walks, the computer opponent moves, the clock ends it; "always lose" cheat. */
public class MatchTest {

    @Test
    public void playerAndOpponentMoveAndTheClockDecidesALoss() {
        Emulator e = Play.toMainMenu();
        Play.keys(e, '1', '3', '7', '9');
        // the cheat key cycles win, lose, draw; it also goes back to the title
        Play.until(e, '0', () -> GameApp.applicationState != 1);
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1);
        Play.until(e, '0', () -> GameApp.applicationState != 1);
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1);
        assertTrue(GameApp.bAlwaysLose);
        GameScreen game = Play.toMatch(e);

        int x = game.posX[0], ox = game.posX[1], oy = game.posY[1];
        e.display().keyPressed(Play.LEFT);
        boolean walked = e.waitFor(700, () -> game.posX[0] < x);
        e.display().keyReleased(Play.LEFT);
        assertTrue("player walks left", walked);
        assertTrue("opponent moves", e.waitFor(5000, () -> game.posX[1] != ox || game.posY[1] != oy));

        com.dorbeno.j2me.lib.sys.Application.display.callSerially(() -> game.currentAngle = 3 << 16); // the clock's last 3 s (it keeps real time)
        assertTrue("clock ends the match", e.waitFor(60000, () -> game.finished));
        assertEquals(3, GameScreen.activeIndex);
        assertEquals(0, game.lapScores[0]);
        assertEquals(1, game.lapScores[1]);
    }
}
