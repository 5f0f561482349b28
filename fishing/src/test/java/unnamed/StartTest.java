/*
 * Checks the start-up state (sound on, layout scale, English text) and then switches the language
 * through the options menu. It confirms that the text changes and that the chosen language is
 * saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Title, main menu, and the language chosen from /ml.bin kept in the "locale" store. */
public class StartTest {
    @Test
    public void titleMainMenuAndLanguage() throws Exception {
        FishingDriver d = new FishingDriver();
        assertTrue(GameSettings.soundOn);
        assertEquals("240-wide layout scaled to the 360-wide screen", 540, GameLogic.viewAngle);
        assertEquals("EN 14", MultiLingual.get(14));
        d.choose(FishingDriver.menu("optionsItem"));
        d.choose(FishingDriver.menu("languageEntry"));
        // Index 1 is the second language. It sets MultiLingual.lang to 1 and writes {0, 1} as the
        // first "locale" record.
        d.choose(((Object[]) FishingDriver.menu("languageItems"))[1]);
        assertEquals(1, MultiLingual.lang);
        assertEquals("DE 14", MultiLingual.get(14));
        assertArrayEquals(new byte[] { 0, 1 }, Emulator.records("locale")[0]);
    }
}
