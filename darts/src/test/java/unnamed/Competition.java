package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import java.util.HashSet;
import java.util.Set;

/** Plays a tournament competition through from the main menu, each match won by the pause menu's
 *  "win match" cheat (its own handler, run between two frames). */
final class Competition {

    final Play play = new Play();
    DartsGameScreen game;


    /** Fire until the match reaches the state (each press is read within two frames). */
    void fireUntil(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (game.state != state && System.currentTimeMillis() < end) play.emulator.press(Play.FIRE, 300);
        assertEquals(state, game.state);
    }

    /** The competition chosen from the list; each round a new opponent, the match won, fire
     *  between; after the last round the closing words, the trophy, and back to the main menu. */
    void play(int choice) throws Exception {
        play.chooseMode(1, 1);
        assertTrue(ScreenManager.currentScreen == FrontEnd.creditsMenu);
        play.until(() -> FrontEnd.creditsMenu.selected == choice, Play.DOWN);
        play.until(() -> ScreenManager.currentScreen != FrontEnd.creditsMenu, Play.FIRE);
        assertEquals(choice, FrontEnd.menuChoice);
        play.pickCharacters(1);
        game = GameApp.progress;
        Set<Integer> opponents = new HashSet<>();
        for (int round = 1; round <= DartsGameScreen.legsPerRound[choice]; round++) {
            fireUntil(3);
            int opponent = DartsGameScreen.playerIndices[1];
            assertTrue(opponent != DartsGameScreen.playerIndices[0] && opponents.add(opponent));
            play.inFrame(() -> game.onAccept(DartsGameScreen.cheatMenu, DartsGameScreen.winMatchItem));
            fireUntil(7);
            assertEquals(0, game.winnerIndex);
            assertEquals(round, DartsGameScreen.roundTurns);
        }
        assertTrue(!FrontEnd.isFlagSet(choice) && !FrontEnd.isFlagBSet(choice + 1));
        play.inFrame(() -> game.stateTime = game.stateLimit + 1); // the closing words' 8 s cut short
        fireUntil(8);
        assertTrue(FrontEnd.isFlagSet(choice) && FrontEnd.isFlagBSet(choice + 1));
        play.inFrame(() -> game.stateTime = game.stateLimit + 1); // the trophy's 10 s cut short
        play.until(() -> GameApp.state == 1, Play.FIRE);
        assertTrue(play.emulator.waitFor(5000, () -> ScreenManager.currentScreen == FrontEnd.mainMenu));
        assertEquals(null, Emulator.records("Tournament"));
    }
}
