package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The operator's "more games" entry and link come from the application properties (the JAD). */
public class MoreGamesTest {
    @Test
    public void operatorLinkFromTheJad() {
        Emulator emu = Emulator.start(GameApp.class.getName(), 360, 640, "--propertiesjad", "src/test/resources/moregames.jad");
        assertTrue(emu.waitFor(15000, () -> Application.loaded));
        assertEquals(2, GameSettings.operatorMode);
        assertEquals("http://games.example/more", GameSettings.operatorUrl);
        assertTrue(GameSettings.mainMenu.controlList.contains(GameSettings.operatorEntry));
        assertEquals("MORE GAMES", ((TextImage) GameSettings.operatorEntry.controlImage).text);
    }
}
