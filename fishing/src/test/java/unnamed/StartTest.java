package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The MIDlet starts, shows its title, asks about sound and reaches the main menu. */
public class StartTest {
    @Test
    public void titleThenMainMenu() {
        Emulator emu = Emulator.start(GameApp.class.getName(), 360, 640);
        assertTrue("loaded", emu.waitFor(15000, () -> Application.loaded));
        // the title shows until a key is pressed
        assertTrue(GameApp.frontEnd.backgroundImage != null);
        emu.press(-5, 600);
        assertSame(ScreenStack.confirmDialog, ScreenStack.currentContainer);
        emu.press(-5, 800); // sound on
        assertTrue("main menu", emu.waitFor(3000, () -> ScreenStack.currentContainer == GameSettings.mainMenu));
        assertTrue(GameSettings.soundOn);
    }
}
