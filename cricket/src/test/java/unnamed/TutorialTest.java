/*
 * Checks that START on a first run enters the demo tutorial at level -1. SKIP TUTORIAL in its
 * pause menu then opens game select and clears tutorialSeen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void firstStartRunsTheTutorialWhichCanBeSkippedOnce() {
        Play play = new Play().mainMenu();
        // tutorialSeen is true before the tutorial has run and false after the skip.
        assertTrue(GameData.tutorialSeen);
        play.keys(Play.FIRE);                      // START
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        assertTrue("tutorial", CricketGame2.isDemoMode);
        assertEquals(-1, CricketGame2.level);
        assertTrue("its first screen", play.emulator.waitFor(3000, () -> CricketGame2.match.state == 9));

        play.keys(Play.RIGHT_SOFT);                // pause menu: SKIP TUTORIAL
        assertTrue(CricketGame2.paused);
        // Two presses down from the pause menu's opening entry, then fire, choose the skip entry.
        play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
        play.on(GameData.gameSelectMenu);
        assertFalse("seen now", GameData.tutorialSeen);
    }
}
