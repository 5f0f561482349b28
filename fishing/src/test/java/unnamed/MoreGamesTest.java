/*
 * Checks that the operator's "more games" entry is built from the properties file given to the
 * driver, and that choosing it passes the configured link to the platform. The emulator is
 * replaced by a proxy that records the platformRequest argument. The menu is then moved until the
 * entry is selected, and it is pressed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The operator's "more games" entry and link come from the application properties (the JAD); choosing it opens the link. */
public class MoreGamesTest {
    @Test
    public void operatorLinkFromTheJad() {
        FishingDriver d = new FishingDriver("--propertiesjad", "src/test/resources/moregames.jad");
        Emulator emu = d.emu;
        assertEquals(2, GameSettings.operatorMode);
        assertEquals("http://games.example/more", GameSettings.operatorUrl);
        assertTrue(GameSettings.mainMenu.controlList.contains(GameSettings.operatorEntry));
        assertEquals("MORE GAMES", ((TextImage) GameSettings.operatorEntry.controlImage).text);

        // choosing the entry hands the URL to the platform (MIDlet.platformRequest)
        final String[] asked = new String[1];
        // The real emulator is kept so that the proxy can forward every call it does not
        // intercept.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
                    // Only platformRequest is captured, and it answers Boolean.FALSE as its
                    // boolean result.
                    if (m.getName().equals("platformRequest")) {
                        asked[0] = (String) args[0];
                        return Boolean.FALSE;
                    }
                    // Forwarding the remaining methods lets the game keep running on the real
                    // emulator.
                    return m.invoke(real, args);
                }));
        // At most 12 presses, so the loop stops even if the entry is never selected; the assertion
        // below then fails.
        for (int i = 0; i < 12 && GameSettings.mainMenu.getSelected() != GameSettings.operatorEntry; i++) {
            emu.press(-2, 400);
        }
        d.press(-5, 900);
        // Waits up to 1000 ms for the proxy to record a request.
        assertTrue(emu.waitFor(1000, () -> asked[0] != null));
        assertEquals("http://games.example/more", asked[0]);
    }
}
