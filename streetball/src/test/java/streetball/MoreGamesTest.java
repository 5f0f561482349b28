/*
 * Starts the game with properties read from a JAD in the test resources, waits for the first
 * dialog, and checks the front end's operator mode and the label that its private menu-label
 * method returns for entry 6.
 */
package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.ScreenManager;

/** The older JAD keys (GameLinkEnabled, GameLinkName) give the more-games entry and its carousel label. */
public class MoreGamesTest {
    @Test
    public void gameLinkNameLabelsTheEntry() throws Exception {
        Emulator e = Emulator.start(GameApp.class.getName(), 220, 176, "--propertiesjad", "src/test/resources/gamelink.jad");
        assertTrue(e.waitFor(10000, () -> Application.loaded && ScreenManager.currentScreen2 == ScreenManager.dialog));
        assertEquals(2, FrontEnd.operatorMode);
        // The label method is private, so the test reaches it through reflection; setAccessible
        // must come before invoke, or the call throws IllegalAccessException.
        Method label = FrontEnd.class.getDeclaredMethod("getMenuLabel", int.class);
        label.setAccessible(true);
        assertEquals("MORE GAMES", label.invoke(GameApp.frontEnd, 6)); // drawn over the carousel
    }
}
