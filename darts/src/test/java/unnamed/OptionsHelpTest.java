package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class OptionsHelpTest {

    @Test
    public void soundVolumeLanguageResetHelpCreditsAbout() throws Exception {
        Play play = new Play();
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertTrue(ScreenManager.currentScreen == FrontEnd.optionsMenu);
        // sound on/off
        play.press(Play.FIRE);
        assertTrue(FrontEnd.soundOn);
        play.press(Play.FIRE);
        assertTrue(!FrontEnd.soundOn);
        // volume: left/right on the volume entry
        play.press(Play.DOWN);
        int volume = Effects.volumes[0];
        play.press(Play.LEFT);
        assertEquals(volume - 10, Effects.volumes[0]);
        play.press(Play.RIGHT);
        assertEquals(volume, Effects.volumes[0]);
        // language: the second one of /ml.bin, kept in the "locale" store
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(1, Strings.track);
        assertEquals("FR 49", Strings.getString(49));
        assertEquals(1, Emulator.records("locale")[0][0]);
        // reset progress: its question, then yes (left soft key) relocks the competitions
        FrontEnd.unlockedFlagsB = 7;
        for (int i = 0; i < 3; i++) play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertTrue(ScreenManager.currentScreen instanceof Dialog);
        play.press(Play.SOFT_LEFT);
        assertEquals(1, FrontEnd.unlockedFlagsB);
        play.press(Play.SOFT_RIGHT);
        assertTrue(play.emulator.waitFor(3000, () -> ScreenManager.currentScreen == FrontEnd.mainMenu));
        // help: rules, scoring, tips pages and the credits
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertTrue(ScreenManager.currentScreen == FrontEnd.gameSelectMenu);
        play.press(Play.FIRE);
        assertTrue(ScreenManager.currentScreen == FrontEnd.rulesPage);
        play.press(Play.SOFT_RIGHT);
        assertTrue(play.emulator.waitFor(3000, () -> ScreenManager.currentScreen == FrontEnd.gameSelectMenu));
        while (FrontEnd.gameSelectMenu.selected != 3) play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertTrue(play.emulator.waitFor(3000, () -> ScreenManager.currentScreen == FrontEnd.creditsPage));
        play.press(Play.SOFT_RIGHT);
        play.press(Play.SOFT_RIGHT);
        // about
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertTrue(ScreenManager.currentScreen == FrontEnd.aboutPage);
        assertEquals(1, GameApp.state);
    }
}
