package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class GameSelectTest {

    @Test
    public void sixModesAndTheChallengesUnlockInOrder() throws Exception {
        Play play = new Play().mode(1);
        assertEquals("title and six modes", 7, MainScreen.gameSelectMenu.items.size());
        assertEquals("the challenge list", 4, MainScreen.selectScreen.phase);
        play.until("challenge 2", Play.RIGHT, () -> MatchSetupScreen.challengeIndex == 1);
        assertTrue("locked", Play.state().isAboveThreshold(1));
        play.emulator.press(Play.FIRE, 800);
        assertEquals("a locked challenge does not start", 1, GameApp.mode);
        play.until("challenge 1", Play.LEFT, () -> MatchSetupScreen.challengeIndex == 0);
        play.until("challenge match", Play.FIRE, () -> GameApp.mode == 2);
        assertEquals(1, Play.state().gameMode);
        Play.state().completeChallenge();
        assertTrue("the next one opens", !Play.state().isAboveThreshold(1) && Play.state().isAboveThreshold(2));
        GameApp.saveGame();
        assertEquals("kept in the challenge store", 1, com.dorbeno.j2me.test.Emulator.records("challenge").length);
    }
}
