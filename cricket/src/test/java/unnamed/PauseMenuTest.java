/*
 * Plays a quick match through the emulator with the Play helper. It passes the bonus objects,
 * opens the pause menu and restarts, then checks the restart resets the ball count and shows the
 * bonus objects again. Finally it leaves to the main menu and checks the kept match resumes from
 * its first entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseMenuRestartsAndMainMenuKeepsTheMatchToContinue() {
        Play play = new Play().quickMatch();
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);
        play.until(() -> CricketGame2.match.state >= 3, Play.FIRE);
        // The right soft key opens the pause menu only once a ball is under way (state 3 or more),
        // which the line above waits for.
        play.keys(Play.RIGHT_SOFT);
        assertTrue(CricketGame2.paused);
        assertEquals(1, CricketGame2.menu.selected);   // CONTINUE
        play.keys(Play.DOWN, Play.FIRE);               // RESTART
        assertFalse(CricketGame2.paused);
        assertEquals(0, CricketGame2.match.state);
        assertEquals(0, CricketGame2.match.ballsInOver);
        assertTrue("restart shows the bonus objects again", CricketGame2.showTutorial);

        play.keys(Play.FIRE, Play.RIGHT_SOFT);
        // The guard caps the walk at 8 presses, so a menu that never reaches entry 6 fails at the
        // assert below instead of looping.
        for (int guard = 0; CricketGame2.menu.selected != 6 && guard < 8; guard++) {
            play.keys(Play.DOWN);                      // to MAIN MENU
        }
        assertEquals(6, CricketGame2.menu.selected);
        play.keys(Play.FIRE);
        play.on(GameData.mainMenu);
        assertTrue("match kept", CricketGame2.isBallInPlay());
        assertFalse("CONTINUE shown", GameData.continueButton.enabled);
        assertEquals(0, GameData.mainMenu.selected);
        play.keys(Play.FIRE);
        // Firing the first main-menu entry must bring the game back into play within 10 seconds.
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
    }
}
