/*
 * Walks one driver session through the options menu (sound and vibration toggles), the cheat code
 * that reveals the unlock item, and the extras screens. It then pauses and resumes the
 * application, exits through the confirm dialog and reads back the saved options. Each step starts
 * from the main menu and returns there with the right soft key, because the next `choose` relies
 * on that position.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Options (sound, vibration), the cheat code, help, credits and about, pause and resume, and the
 * options saved on exit.
 */
public class OptionsTest {
    @Test
    public void optionsCheatExtrasPauseAndSaveOnExit() throws Exception {
        FishingDriver d = new FishingDriver();
        d.choose(FishingDriver.menu("optionsItem"));
        // Before the cheat code is entered, the unlock item exists but is hidden.
        assertTrue(((com.dorbeno.j2me.lib.gui.control.GuiControl) FishingDriver.menu("unlockItem")).hidden);
        // Sound starts on, so one choice of the item turns it off; the same holds for vibration
        // below.
        d.choose(GameSettings.soundItem);
        assertFalse(GameSettings.soundOn);
        d.choose(GameSettings.vibrateItem);
        assertFalse(GameSettings.vibrateOn);
        d.keys(FishingDriver.SOFT_RIGHT);
        assertTrue(d.at(GameSettings.mainMenu));

        d.keys('*', '#', '1', '3', '7', '9'); // the cheat code
        assertTrue(BaseScreen.cheatsEnabled);
        d.choose(FishingDriver.menu("optionsItem"));
        // The unlock item can be chosen now because cheatsEnabled is set.
        d.choose(FishingDriver.menu("unlockItem"));
        assertTrue(GameSettings.unlocked);
        // The left soft key, held for 800 ms, dismisses whatever the unlock showed and returns to
        // the options menu.
        d.press(FishingDriver.SOFT_LEFT, 800);
        assertTrue(d.at(GameSettings.optionsMenu));
        d.keys(FishingDriver.SOFT_RIGHT);
        assertTrue(d.at(GameSettings.mainMenu));

        d.choose(FishingDriver.menu("extrasItem"));
        d.choose(FishingDriver.menu("helpItem"));
        assertTrue(d.at(FishingDriver.menu("helpInfo")));
        d.keys(FishingDriver.SOFT_RIGHT);
        assertTrue(d.at(GameSettings.extrasMenu));
        d.choose(FishingDriver.menu("creditsItem"));
        assertTrue(d.at(GameSettings.creditsPanel));
        d.keys(FishingDriver.SOFT_RIGHT);
        assertTrue(d.at(GameSettings.extrasMenu));
        d.keys(FishingDriver.SOFT_RIGHT);
        assertTrue(d.at(GameSettings.mainMenu));
        d.choose(FishingDriver.menu("aboutItem"));
        assertTrue(d.at(FishingDriver.menu("creditsInfo")));
        d.keys(FishingDriver.SOFT_RIGHT);
        assertTrue(d.at(GameSettings.mainMenu));

        Application.instance.pauseApp(); // the phone interrupts the game
        assertTrue(Application.applicationPaused);
        // One fire press both resumes the application and closes the pause dialog.
        d.keys(FishingDriver.FIRE);
        assertFalse(Application.applicationPaused);
        assertFalse("the pause dialog closed", BaseScreen.pauseDialogShown);
        // Resuming may not leave the main menu on top, so the right soft key is pressed until it
        // is; this loop has no bound.
        while (!d.at(GameSettings.mainMenu)) {
            d.keys(FishingDriver.SOFT_RIGHT);
        }

        d.choose(FishingDriver.menu("exitItem"));
        assertTrue(d.at(ScreenStack.confirmDialog));
        // The left soft key accepts the exit question.
        d.press(FishingDriver.SOFT_LEFT, 1000);
        // Exit is detected by Application.instance becoming null within 3000 ms.
        assertTrue("quit", d.emu.waitFor(3000, () -> Application.instance == null));
        // The options are read from the first record of the "frontEnd" store that was written at
        // exit.
        byte[][] options = Emulator.records("frontEnd");
        assertNotNull("saved on exit", options);
        assertArrayEquals(new byte[] { 1, 0 }, options[0]); // unlocked, vibration off
    }
}
