package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FullTournamentTest {

    Play play;
    DartsGameScreen game;


    void fireUntil(int state) {
        play.until(() -> game.state == state, Play.FIRE);
        assertEquals(state, game.state);
    }

    /** Each round: the bull-off and two legs won by the player (as the cheats give them), fire
     *  between; after the fourth match won the trophy screen, the main menu, the next competition open. */
    @Test
    public void firstCompetitionPlayedThroughFourRoundsToTheTrophy() throws Exception {
        play = new Play();
        play.chooseMode(1, 1);
        play.until(() -> ScreenManager.currentScreen != FrontEnd.creditsMenu, Play.FIRE);
        assertEquals(0, FrontEnd.menuChoice);
        play.pickCharacters(1);
        game = GameApp.progress;
        Set<Integer> opponents = new HashSet<>();
        for (int round = 1; round <= DartsGameScreen.legsPerRound[0]; round++) {
            fireUntil(3);
            int opponent = DartsGameScreen.playerIndices[1];
            assertTrue(opponent != DartsGameScreen.playerIndices[0] && opponents.add(opponent));
            play.inFrame(() -> { game.playerA.setTurnState(0); game.setState(4); });
            for (int leg = 0; leg < 2; leg++) {
                fireUntil(4);
                play.inFrame(() -> { game.playerB.setTurnState(0); game.setState(5); });
            }
            fireUntil(7);
            assertEquals(0, game.winnerIndex);
            assertEquals(round, DartsGameScreen.roundTurns);
        }
        // the final won: the closing words are held 8 s, the trophy 10 s (the waits cut short here)
        assertTrue(!FrontEnd.isFlagBSet(1));
        play.inFrame(() -> game.stateTime = game.stateLimit + 1);
        fireUntil(8);
        assertTrue((FrontEnd.unlockedFlags & 1) != 0);
        assertTrue(FrontEnd.isFlagBSet(1));
        play.inFrame(() -> game.stateTime = game.stateLimit + 1);
        play.until(() -> GameApp.state == 1, Play.FIRE);
        assertEquals(1, GameApp.state);
        assertEquals(null, Emulator.records("Tournament"));
        // the competition list now opens the second competition, the third still locked
        play.chooseMode(1, 1);
        assertTrue(ScreenManager.currentScreen == FrontEnd.creditsMenu);
        assertTrue(!FrontEnd.ukOpenItem.pressed && FrontEnd.worldItem.pressed);
    }
}
