/*
 * Toggles the options-menu entries and opens each help entry. Then it makes the app pause, which
 * writes the options to the "options" record store, and reads the first record back field by field
 * to check the saved values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.GameApp2;
import com.dorbeno.j2me.ScrollScreen;
import com.dorbeno.j2me.SoundManager;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class OptionsHelpTest {

    @Test
    public void optionsAreSavedAndHelpOpensItsScreens() throws Exception {
        Play play = new Play().mainMenu();
        play.pick(3);                               // OPTIONS
        // Waits until the screen has changed and the transition state is 1 before picking, so the
        // picks go to the options menu.
        assertTrue(play.emulator.waitFor(3000, () -> Canvas2.activeScreen != GameData.mainMenu && Canvas2.transitionState == 1));
        int volume = SoundManager.volume;
        play.pick(1);                               // 3D REPLAYS
        assertFalse(GameData.replays3D);
        play.pick(2);                               // SOUND
        assertTrue(GameData.soundOn);
        // One volume step is 10, measured from the value read before the change.
        play.keys(Play.DOWN, Play.RIGHT);           // VOLUME up a step
        assertEquals(volume + 10, SoundManager.volume);
        play.keys(Play.RIGHT_SOFT);
        play.on(GameData.mainMenu);

        play.pick(4);                               // HELP: controls, credits, about
        play.on(GameData.helpMenu);
        play.pick(1);
        // Controls and about are scroll screens, so only their type is checked, while credits has
        // its own screen.
        assertTrue(play.emulator.waitFor(3000, () -> Canvas2.activeScreen instanceof ScrollScreen));
        play.keys(Play.RIGHT_SOFT);
        play.on(GameData.helpMenu);
        play.pick(3);
        play.on(GameData.creditsScreen);
        play.keys(Play.RIGHT_SOFT);
        play.on(GameData.helpMenu);
        play.pick(4);
        assertTrue(play.emulator.waitFor(3000, () -> Canvas2.activeScreen instanceof ScrollScreen));

        // the phone pauses the game: the options go to their store
        ((com.dorbeno.j2me.game.GameApp) GameApp2.instance).pauseApp();
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(Emulator.records("options")[0]));
        // Three ints come first in the record; only their position matters here, so they are
        // skipped.
        options.readInt();
        options.readInt();
        options.readInt();
        options.readBoolean();                      // tutorial still to be seen
        assertFalse("3D replays off", options.readBoolean());
        assertEquals(volume + 10, options.readInt());
        assertTrue("vibration", options.readBoolean());
    }
}
