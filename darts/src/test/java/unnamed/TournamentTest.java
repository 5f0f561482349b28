/*
 * Drives the tournament front end in an emulator with scripted key presses: it enters the first
 * competition, saves and quits to the main menu, resumes through a dialog, then forces a win. Each
 * Play.until call repeats one key until its condition holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class TournamentTest {

    @Test
    public void competitionsLockedResumableAndWinningUnlocksTheNext() throws Exception {
        Play play = new Play();
        play.chooseMode(1, 1);
        assertEquals(1, FrontEnd.gameMode);
        // three competitions, the second and third locked
        assertTrue(ScreenManager.currentScreen == FrontEnd.creditsMenu);
        assertTrue(FrontEnd.ukOpenItem.pressed && FrontEnd.worldItem.pressed);
        play.until(() -> ScreenManager.currentScreen != FrontEnd.creditsMenu, Play.FIRE);
        assertEquals(0, FrontEnd.menuChoice);
        play.pickCharacters(1);
        DartsGameScreen game = GameApp.progress;
        assertFalse(game.singleLeg);
        assertTrue(game.isMatchActive());
        // leaving saves the tournament in its store; choosing it again offers to resume it
        GameApp.saveState();
        assertTrue(Emulator.records("Tournament").length == 1);
        // Left soft key pauses, down moves to the main menu item, and fire quits until the
        // application reaches state 1.
        play.until(() -> game.paused, Play.SOFT_LEFT);
        play.until(() -> DartsGameScreen.mainMenu.getSelected() == DartsGameScreen.mainMenuItem, Play.DOWN);
        play.until(() -> GameApp.state == 1, Play.FIRE);
        assertTrue(play.emulator.waitFor(5000, () -> ScreenManager.currentScreen == FrontEnd.mainMenu));
        play.chooseMode(1, 1);
        // Choosing the same mode again now shows a dialog instead of the character pick.
        assertTrue(ScreenManager.currentScreen instanceof Dialog);
        // The right soft key answers that dialog, and state 2 means the saved match is running
        // again.
        play.until(() -> GameApp.state == 2, Play.SOFT_RIGHT);
        assertTrue(play.emulator.waitFor(5000, () -> GameApp.state == 2 && GameApp.progress.isMatchActive()));
        // winning the last round (state 8) gives the trophy and unlocks the next competition
        game.setState(8);
        assertTrue((FrontEnd.unlockedFlags & 1) != 0);
        assertTrue(FrontEnd.isFlagBSet(1));
    }
}
