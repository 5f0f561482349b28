/*
 * For each entry of the two-player mode list, starts the match and checks the mode number, the
 * rules class and the starting state. It then leaves through the pause menu back to the main menu,
 * so the next pass begins from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class ModesTest {

    @Test
    public void twoPlayerModeListStartsEachMode() {
        Play play = new Play();
        // for two players the list shows round the clock, killer, golf, 301, 501, 701
        int[] modes = {2, 3, 9, 6, 10, 7};
        // Kept parallel to modes: entry i's playerB must be an instance of rules[i], and 301, 501
        // and 701 share X01Match.
        Class<?>[] rules = {SlotSelectMenu.class, CaptureLevel.class, RoundScreen.class, X01Match.class, X01Match.class, X01Match.class};
        for (int i = 0; i < modes.length; i++) {
            play.chooseMode(2, i);
            assertEquals(modes[i], FrontEnd.gameMode);
            play.pickCharacters(2);
            DartsGameScreen game = GameApp.progress;
            assertTrue(i + " " + game.playerB, rules[i].isInstance(game.playerB));
            assertTrue(game.singleLeg);
            // State 3 is what the first frame shows; the quick-match test reads it as the
            // bull-off.
            assertEquals(3, game.state);
            // pause menu: "main menu"
            play.until(() -> game.paused, Play.SOFT_LEFT);
            // the pause menu keeps its last choice
            play.until(() -> DartsGameScreen.mainMenu.getSelected() == DartsGameScreen.mainMenuItem, Play.DOWN);
            // Fire on "main menu" returns GameApp to state 1. The wait below then lets the screens
            // settle on the main menu before the next chooseMode.
            play.until(() -> GameApp.state == 1, Play.FIRE);
            assertTrue("back " + i, play.emulator.waitFor(5000, () -> ScreenManager.currentScreen == FrontEnd.mainMenu));
        }
    }
}
