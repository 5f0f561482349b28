package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;

import org.junit.Test;

public class TournamentMatchTest {

    Play play;
    DartsGameScreen game;


    /** Presses fire until the match reaches the state. */
    void fireUntil(int state) {
        play.until(() -> game.state == state, Play.FIRE);
        assertEquals(state, game.state);
    }

    /** A dart placed where the computer aims at the ring (1 single, 2 double, 3 treble) of the
     *  number (0: off the board), then scored, as the throw's phases do. */
    static void dart(X01Match x01, int number, int ring) {
        x01.setPhase(2);
        x01.targetX = 1 << 16;
        x01.targetY = 0;
        if (number > 0) {
            x01.lastScore = number;
            x01.ringIndex = ring;
            x01.resolveTargetPoint();
        }
        x01.dartPos[0] = -x01.targetX;
        x01.dartPos[1] = -x01.targetY;
        DartsGameScreen.clearSubtitle();
        x01.setPhase(4);
    }

    /** The visit is over: the score is taken off and the next player throws. */
    static void endVisit(X01Match x01) {
        DartsGameScreen.clearSubtitle();
        x01.phaseTime = x01.phaseDuration + 1;
        x01.updateGame();
    }

    static String subtitle() throws Exception {
        Field text = DartsGameScreen.class.getDeclaredField("subtitleText");
        text.setAccessible(true);
        return (String) text.get(null);
    }

    /** Leg won by the player: the board ends the leg as a checkout does (phase 5), the score is
     *  set as the cheat "win leg" sets it. */
    void legWonBy(int player) {
        play.inFrame(() -> { game.playerB.setPhase(5); game.playerB.setTurnState(player); game.setState(5); });
    }

    @Test
    public void nineDarterWithTwo180sThenBestOfThreeLegsAndTheNextOpponent() throws Exception {
        play = new Play();
        play.chooseMode(1, 1);
        play.until(() -> ScreenManager.currentScreen != FrontEnd.creditsMenu, Play.FIRE);
        play.pickCharacters(1);
        game = GameApp.progress;
        int firstOpponent = DartsGameScreen.playerIndices[1];
        // the bull-off is won by the player, who throws first in the first leg
        fireUntil(3);
        play.inFrame(() -> { game.playerA.setTurnState(0); game.setState(4); });
        X01Match x01 = (X01Match) game.playerB;
        assertEquals(0, DartboardPlayer.playerIndex);
        assertEquals(501, DartboardPlayer.roundsWon[0]);
        // 180: three treble 20s, its message held three seconds
        play.inFrame(() -> { for (int i = 0; i < 3; i++) dart(x01, 20, 3); });
        assertEquals(180, DartboardPlayer.pendingThrow);
        assertEquals(3 << 16, x01.phaseDuration);
        assertEquals(Strings.getString(120).toUpperCase(), subtitle());
        // the computer misses (scripted), another 180, the computer misses: 141 left
        play.inFrame(() -> {
            endVisit(x01);
            for (int i = 0; i < 3; i++) dart(x01, 0, 0);
            endVisit(x01);
            for (int i = 0; i < 3; i++) dart(x01, 20, 3);
            endVisit(x01);
            for (int i = 0; i < 3; i++) dart(x01, 0, 0);
            endVisit(x01);
        });
        assertEquals(0, DartboardPlayer.playerIndex);
        assertEquals(141, DartboardPlayer.roundsWon[0]);
        assertEquals(501, DartboardPlayer.roundsWon[1]);
        // nine-darter: T20 T19 D12 checks out 141 with the ninth dart
        play.inFrame(() -> { dart(x01, 20, 3); dart(x01, 19, 3); dart(x01, 12, 2); });
        assertEquals(0, DartboardPlayer.roundsWon[0]);
        assertEquals(9, x01.visitCounts[0]);
        assertTrue(DartsGameScreen.gameEndPending);
        assertEquals(Strings.getString(121).toUpperCase(), subtitle());
        play.inFrame(() -> endVisit(x01));
        assertTrue(play.emulator.waitFor(5000, () -> game.state == 5));
        assertEquals(1, DartsGameScreen.setWins[0]);
        // the second leg is started by the computer, the third by the player again
        fireUntil(4);
        assertEquals(1, DartboardPlayer.playerIndex);
        legWonBy(1);
        fireUntil(4);
        assertEquals(0, DartboardPlayer.playerIndex);
        legWonBy(0);
        // 2-1 in legs wins the set and the match; a new opponent comes next
        fireUntil(7);
        assertEquals(0, game.winnerIndex);
        assertEquals(1, DartsGameScreen.legWins[0]);
        assertEquals(1, DartsGameScreen.roundTurns);
        fireUntil(2);
        assertTrue(DartsGameScreen.playerIndices[1] != firstOpponent);
        play.inFrame(GameApp::saveState);
        assertEquals(1, Emulator.records("Tournament").length);
        // lost 0-2: the set ends after two legs, the tournament is over (its store dropped)
        fireUntil(3);
        play.inFrame(() -> { game.playerA.setTurnState(0); game.setState(4); });
        legWonBy(1);
        fireUntil(4);
        legWonBy(1);
        fireUntil(7);
        assertEquals(1, game.winnerIndex);
        assertEquals(2, DartsGameScreen.throwCount);
        assertTrue(!game.isMatchActive());
        play.until(() -> GameApp.state == 1, Play.FIRE);
        assertEquals(1, GameApp.state);
        assertEquals(null, Emulator.records("Tournament"));
    }
}
