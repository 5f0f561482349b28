/*
 * Drives the language, cheat and reset flows with key presses on one emulator, then destroys the
 * app and reads back the bytes it stored. Each step waits on the game's shared static state
 * (current screen, selected index, language, lock flags) rather than on time, because Play.until
 * repeats a key until its condition holds. The steps run in order: the cheat keys are typed in the
 * main menu before DOWN turns on the unlock, and the reset follows the unlock so that the lock
 * flags visibly change back.
 */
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
        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 3);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == FrontEnd.optionsMenu);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 != FrontEnd.optionsMenu); // settings
        Play.until(e, Play.DOWN, () -> ((unnamed.MenuGroup) ScreenManager.currentScreen2).selectedIndex == 2);
        Play.until(e, Play.FIRE, () -> MultiLingual.lang == 1); // second language
        assertEquals("DE40", MultiLingual.get(40));
        // The language choice is written to the record store at once, not only on exit, so the
        // first locale record must already read 0, 1.
        assertArrayEquals(new byte[] {0, 1}, Emulator.records("locale")[0]);

        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 == FrontEnd.mainMenu);
        Play.keys(e, '1', '3', '7', '9');
        Play.until(e, Play.DOWN, () -> GameApp.bUnlockAllLevels); // cheat: unlock levels
        assertArrayEquals(new int[] {0, 0, 0, 0}, GameApp.locked);
        assertEquals("no city locked", 0, GameApp.getLevelsLocked());

        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 3);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == FrontEnd.optionsMenu);
        Play.until(e, Play.DOWN, () -> FrontEnd.optionsMenu.selectedIndex == 2); // reset game data
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == ScreenManager.dialog);
        // LEFT_SOFT answers the reset dialog. The wait ends when city 1 is locked again; the first
        // city stays open.
        Play.until(e, Play.LEFT_SOFT, () -> GameApp.locked[1] == 1);
        assertArrayEquals(new int[] {0, 1, 1, 1}, GameApp.locked);

        ((GameApp) Application.instance).destroyApp(true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("frontEnd")[0]));
        // The frontEnd record is read in its layout order: the cheat flag as an int, eight ints
        // skipped, then the four lock ints. Any change to that layout breaks these reads.
        assertEquals(Screen2.cheatUnlocked ? 1 : 0, in.readInt());
        in.skipBytes(8 * 4); // bling per rapper
        int[] locked = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        assertArrayEquals(new int[] {0, 1, 1, 1}, locked);
    }
}
