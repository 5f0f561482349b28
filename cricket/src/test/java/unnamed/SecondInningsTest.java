package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.Session;
import com.dorbeno.j2me.Statistics;

import org.junit.Test;

public class SecondInningsTest {

    @Test
    public void tauntsThenThePlayerBowlsCatchesAndTheMatchEndsOnItsStats() {
        Play play = new Play().quickMatch();
        CricketGame match = CricketGame2.match;
        // the first intro: the opponent's own line and Freddie's answer to it
        assertEquals(CricketGame2.bowlerTauntsCpu[Session.selectedIndex - 1], Play.text(CricketGame2.shotMeterC));
        assertEquals(CricketGame2.batterTauntsCpu[Session.selectedIndex - 1], Play.text(CricketGame2.shotMeterB));

        match.ballsBowled = CricketGame.oversPerDifficulty[GameData.gameMode];   // the last ball of the first innings
        match.runTotals[0] = 24;
        play.until(() -> match.controlMode == 1 && match.state == 0, Play.FIRE);
        int balls = CricketGame.oversPerDifficulty[GameData.gameMode];
        assertEquals("the computer's economy: runs an over, 16.16", 6 * (int) (((long) match.runTotals[0] << 32) / (balls << 16)), Statistics.economy[1]);
        assertEquals("the player's strike: boundaries a ball, %", 100 * (Statistics.fours[0] + Statistics.sixes[0]) / balls, Statistics.strikeRate[0]);
        assertEquals("second innings", 1, match.extraCount);
        assertTrue("a taunt again", java.util.Arrays.asList(CricketGame2.bowlerTaunts).contains(Play.text(CricketGame2.shotMeterC)));

        // a ball coming back to the bowler: fire when it is at hand catches it; fire when it is far is too early,
        // and fire once it is dropped too late
        play.until(() -> match.state == 2, Play.FIRE);
        match.ballHitsBat = true;
        System.arraycopy(match.batPosition, 0, match.ballPos, 0, 3);
        play.keys(Play.FIRE);
        assertTrue("caught", match.isWicket);
        assertFalse(match.missedFlag);
        match.isWicket = false;
        match.ballPos[1] += 20 << 16;
        play.keys(Play.FIRE);
        assertTrue("too early", match.missedFlag);
        assertFalse(match.edgeFlag);
        match.isOutFlag = true;                     // the ball reached the bowler uncaught
        play.keys(Play.FIRE);
        assertTrue("too late", match.edgeFlag);

        // the last ball: the match ends on its stats screen
        match.ballsBowled = CricketGame.oversPerDifficulty[GameData.gameMode];
        play.until(() -> Canvas2.activeScreen == GameData.helpScreen, Play.FIRE);
        assertEquals(match.runTotals[0], Statistics.runs[0]);
        assertEquals(match.runTotals[1], Statistics.runs[1]);
    }
}
