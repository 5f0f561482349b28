package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.ScreenManager;
import unnamed.SoundManager;

/** Start: the sound question, then the title, then the main menu. */
public class StartTest {

    @Test
    public void asksForSoundThenShowsTheTitleAndTheMainMenu() {
        Emulator e = Emulator.start(GameApp.class.getName(), 220, 176);
        assertTrue("sound question", e.waitFor(10000,
                () -> Application.loaded && ScreenManager.currentScreen2 == ScreenManager.dialog));
        assertTrue("yes/no keys", e.waitFor(500, () -> ScreenManager.softKeyLeft == 9 && ScreenManager.softKeyRight == 10));
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 != ScreenManager.dialog); // no sound
        assertTrue(!SoundManager.soundEnabled && !FrontEnd.inGame);
        assertTrue("title", e.waitFor(90000, () -> GameApp.frontEnd.introStage == 4 && FrontEnd.titleBlankImage != null));
        assertTrue("the splash shown, the logo let go", GameApp.frontEnd.splashImage != null && GameApp.frontEnd.logoImage == null);
        assertEquals(0, GameApp.applicationState);
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1 && ScreenManager.currentScreen2 == FrontEnd.mainMenu);
    }
}
