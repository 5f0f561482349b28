package streetball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.Screen2;
import unnamed.ScreenManager;

/** Options: language (kept in "locale"), cheats in the main menu, reset game data, settings on exit. */
public class OptionsTest {

    @Test
    public void languageCheatsResetAndSettingsSavedOnExit() throws Exception {
        Emulator e = Play.toMainMenu();
        assertEquals("EN40", MultiLingual.get(40));
        Play.keys(e, Play.RIGHT, Play.FIRE);               // options
        assertTrue(e.waitFor(2000, () -> ScreenManager.currentScreen2 == FrontEnd.optionsMenu));
        Play.keys(e, Play.FIRE, Play.DOWN, Play.FIRE);     // settings, second language
        assertEquals(1, MultiLingual.lang);
        assertEquals("DE40", MultiLingual.get(40));
        assertArrayEquals(new byte[] {0, 1}, Emulator.records("locale")[0]);

        Play.keys(e, Play.RIGHT_SOFT, Play.LEFT, '1', '3', '7', '9', Play.DOWN); // main menu, cheat: unlock levels
        assertTrue(GameApp.bUnlockAllLevels);
        assertArrayEquals(new int[] {0, 0, 0, 0}, GameApp.locked);

        Play.keys(e, Play.RIGHT, Play.FIRE, Play.DOWN, Play.FIRE); // options, reset game data
        assertTrue(ScreenManager.currentScreen2 == ScreenManager.dialog);
        e.press(Play.LEFT_SOFT, 500);
        assertArrayEquals(new int[] {0, 1, 1, 1}, GameApp.locked);

        ((GameApp) Application.instance).destroyApp(true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("frontEnd")[0]));
        assertEquals(Screen2.cheatUnlocked ? 1 : 0, in.readInt());
        in.skipBytes(8 * 4); // bling per rapper
        int[] locked = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        assertArrayEquals(new int[] {0, 1, 1, 1}, locked);
    }
}
