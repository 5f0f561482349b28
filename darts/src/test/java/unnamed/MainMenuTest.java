package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void titleThenSoundQuestionThenMainMenu() {
        // the JAD offers "more games" by the older link keys (GameLinkEnabled, GameLinkName, GameUrl)
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 128, 160,
                "--propertiesjad", "src/test/resources/gamelink.jad");
        assertTrue("loaded", emulator.waitFor(30000, () -> GameApp.running));
        assertEquals(0, GameApp.state);
        emulator.press('5', 1200);
        // a key on the title asks about sound (a dialog over the front end)
        assertEquals(1, GameApp.state);
        assertTrue(ScreenManager.currentScreen instanceof Dialog);
        emulator.press(-7, 1200);
        assertTrue("main menu", emulator.waitFor(3000, () -> ScreenManager.currentScreen == FrontEnd.mainMenu));
        assertFalse(FrontEnd.soundOn);
        // its carousel entry is labelled with the link's name (the label the paint measures)
        assertEquals("MORE GAMES", GameApp.screen.getMenuLabel(4));
    }
}
