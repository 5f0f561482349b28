/*
 * Walks the options, help and about screens from the main menu with keys, checking each setting's
 * effect on the shared static state. Sound and volume are covered first, then language (also read
 * back from the "locale" record store), then reset progress. The static open helper moves the
 * main-menu selection and waits until the chosen screen is current.
 */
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
        open(play, 1, FrontEnd.optionsMenu);
        // sound on/off
        play.until(() -> FrontEnd.soundOn, Play.FIRE);
        play.until(() -> !FrontEnd.soundOn, Play.FIRE);
        assertTrue(!FrontEnd.soundOn);
        // volume: left/right on the volume entry
        play.until(() -> FrontEnd.optionsMenu.selected == 1, Play.DOWN);
        // Saved so the test can check one left press lowers it by exactly 10 and one right press
        // brings it back.
        int volume = Effects.volumes[0];
        play.until(() -> Effects.volumes[0] != volume, Play.LEFT);
        assertEquals(volume - 10, Effects.volumes[0]);
        play.until(() -> Effects.volumes[0] == volume, Play.RIGHT);
        assertEquals(volume, Effects.volumes[0]);
        // language: the second one of /ml.bin, kept in the "locale" store
        play.until(() -> FrontEnd.optionsMenu.selected == 2, Play.DOWN);
        play.until(() -> ScreenManager.currentScreen == FrontEnd.trackMenu, Play.FIRE);
        play.until(() -> FrontEnd.trackMenu.getSelected() == FrontEnd.trackToggles[1], Play.DOWN);
        play.until(() -> Strings.track == 1, Play.FIRE);
        assertEquals(1, Strings.track);
        assertEquals("FR 49", Strings.getString(49));
        // The first byte of the store's first record holds the chosen track.
        assertEquals(1, Emulator.records("locale")[0][0]);
        // reset progress: its question, then yes (left soft key) relocks the competitions
        FrontEnd.unlockedFlagsB = 7;
        play.until(() -> ScreenManager.currentScreen == FrontEnd.optionsMenu && FrontEnd.optionsMenu.selected == 3, Play.DOWN);
        play.until(() -> ScreenManager.currentScreen instanceof Dialog, Play.FIRE);
        play.until(() -> FrontEnd.unlockedFlagsB == 1, Play.SOFT_LEFT);
        assertEquals(1, FrontEnd.unlockedFlagsB);
        // The right soft key leaves the options menu for the main menu, so open can start from
        // there.
        play.until(() -> ScreenManager.currentScreen == FrontEnd.mainMenu, Play.SOFT_RIGHT);
        // help: rules, scoring, tips pages and the credits
        open(play, 2, FrontEnd.gameSelectMenu);
        play.until(() -> ScreenManager.nextScreen == FrontEnd.rulesPage, Play.FIRE);
        play.until(() -> ScreenManager.currentScreen == FrontEnd.gameSelectMenu, Play.SOFT_RIGHT);
        while (FrontEnd.gameSelectMenu.selected != 3) play.press(Play.DOWN);
        play.until(() -> ScreenManager.nextScreen == FrontEnd.creditsPage, Play.FIRE);
        play.until(() -> ScreenManager.currentScreen == FrontEnd.mainMenu, Play.SOFT_RIGHT);
        // about
        open(play, 3, FrontEnd.aboutPage);
        assertEquals(1, GameApp.state);
    }

    /** The main menu's entry at that place (right moves along), then fire opens its screen. */
    static void open(Play play, int entry, Screen screen) {
        // Right moves the carousel selection until it reaches the entry. Fire then sets
        // nextScreen, and the wait lets the slide finish until the screen is current.
        play.until(() -> FrontEnd.mainMenu.selected == entry, Play.RIGHT);
        play.until(() -> ScreenManager.nextScreen == screen, Play.FIRE);
        assertTrue(play.emulator.waitFor(3000, () -> ScreenManager.currentScreen == screen));
    }
}
