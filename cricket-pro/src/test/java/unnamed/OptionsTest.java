/*
 * Turns sound and vibration off and raises the volume in the options menu, then quits through the
 * main menu's dialog. It reads the options record the quit wrote: an int volume followed by a
 * boolean for vibration.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundVibrationAndVolumeTheLastTwoSavedOnQuit() throws Exception {
        Play play = new Play().mainMenu();
        Navigator options = (Navigator) Play.field(MainScreen.instance, "optionsMenu");
        play.pick(MainScreen.mainMenu, 2, "options", () -> GameEngine.currentScreen == options && GameEngine.state == 1);
        play.pick(options, 1, "sound off", () -> !MainScreen.soundOn);
        play.pick(options, 2, "vibration off", () -> !MainScreen.vibrateOn);
        int volume = SoundPlayer.volume;
        // Volume changes with left and right rather than fire, so only the cursor is moved to item
        // 3 before right is pressed.
        play.to(options, 3);
        play.until("louder", Play.RIGHT, () -> SoundPlayer.volume > volume);
        play.until("main menu", Play.BACK, () -> GameEngine.currentScreen == MainScreen.mainMenu && GameEngine.state == 1);
        play.pick(MainScreen.mainMenu, 5, "quit?", () -> GameEngine.currentScreen == GameEngine.dialogScreen);
        // The quit is done when Application.instance becomes null, after which the emulator's
        // options store can be read.
        play.until("quit", Play.FIRE, () -> Application.instance == null);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Emulator.records("options")[0]));
        assertEquals(SoundPlayer.volume, saved.readInt());
        assertFalse("vibration", saved.readBoolean());
    }
}
