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
        Class<?>[] rules = {SlotSelectMenu.class, CaptureLevel.class, RoundScreen.class, X01Match.class, X01Match.class, X01Match.class};
        int[] start = {0, 0, 0, 301, 0, 701};
        for (int i = 0; i < modes.length; i++) {
            play.chooseMode(2, i);
            assertEquals(modes[i], FrontEnd.gameMode);
            play.pickCharacters(2);
            DartsGameScreen game = GameApp.progress;
            assertTrue(rules[i].isInstance(game.playerB));
            assertTrue(game.singleLeg);
            if (start[i] > 0) {
                final int s = start[i];
                assertTrue(play.playUntil(60000, () -> game.state == 4));
                assertEquals(s, DartboardPlayer.roundsWon[0]);
            }
            // pause menu: "main menu"
            play.press(Play.SOFT_LEFT);
            play.press(Play.DOWN);
            play.press(Play.DOWN);
            play.press(Play.FIRE);
            assertTrue(play.emulator.waitFor(5000, () -> ScreenManager.currentScreen == FrontEnd.mainMenu));
        }
    }
}
