/*
 * Goes from game select to practice (entry 4), then to the first practice option. It passes the
 * mode, map and world screens into play and checks that the player still bats after three balls,
 * with extraCount still 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class PracticeBattingTest {

    @Test
    public void thePlayerBatsBallAfterBall() {
        Play play = new Play().gameSelect();
        play.pick(4);
        play.on(GameData.practiceSelectMenu);
        play.pick(1);
        play.on(GameData.modeInfoScreen);
        play.leave(GameData.modeInfoScreen, Play.FIRE);
        play.on(GameData.matchScreen);
        play.keys(Play.FIRE);
        play.on(GameData.worldScreen);
        // Fire is repeated until play starts, because a single press on the world screen can be
        // missed.
        play.until(() -> GameApp.state == GameApp.STATE_IN_GAME, Play.FIRE);
        CricketGame match = CricketGame2.match;
        assertEquals(GameData.GAME_PRACTICE, GameData.gameMode);
        assertEquals(GameData.PRACTICE_BATTING, GameData.practiceMode);
        assertEquals("the player bats", 0, match.controlMode);
        play.until(() -> match.ballsBowled >= 3, Play.FIRE);
        assertEquals("still batting", 0, match.controlMode);
        assertEquals(0, match.extraCount);
    }
}
