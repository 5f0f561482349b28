package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void startsOnTheTitleAndAKeyOpensTheMainMenu() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 176, 220);
        assertTrue("loaded", emulator.waitFor(15000, () -> GameApp.running && GameApp.game != null));
        assertEquals(GameApp.STATE_BOOT, GameApp.state);
        emulator.sleep(600);
        emulator.press('5', 800);
        // the first key asks about sound over the main menu; the right soft key answers no
        assertTrue("sound question", emulator.waitFor(3000, () -> Canvas2.activeScreen == Canvas2.menuScreen));
        assertEquals(GameApp.STATE_MENU, GameApp.state);
        emulator.press(-7, 800);
        assertTrue("main menu", emulator.waitFor(3000, () -> Canvas2.activeScreen == GameData.mainMenu));
        assertTrue(!GameData.soundOn);
        assertEquals(GameApp.STATE_MENU, GameApp.state);
        // no saved match: Continue is hidden (the menu skips its enabled entries)
        assertTrue(GameData.continueButton.enabled);
    }
}
