/*
 * Plays into a quick-play match, opens the pause menu with the right soft key and walks its
 * entries by index: save, load, continue, then main menu. The save is checked by decoding the
 * saveQuick record. The load is checked by first spoiling the opponent's score, so that only a
 * real load brings it back. The shows helper tells which question text a dialog shows by swapping
 * that text's bytes between screen captures.
 */
package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.dorbeno.j2me.lib.util.MultiLingual;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameScreen;
import unnamed.ScreenManager;
import unnamed.VersusMenu;

/** Pause menu in a match: save, load (the same city and rappers), continue, back to the main menu. */
public class PauseMenuTest {

    @Test
    public void savesLoadsContinuesAndLeaves() throws Exception {
        Emulator e = Play.toMainMenu();
        GameScreen game = Play.toMatch(e);
        Play.until(e, Play.RIGHT_SOFT, () -> GameScreen.chasing);
        int clock = game.currentAngle;
        Emulator.sleep(500);
        assertEquals("clock stops", clock, game.currentAngle);

        int city = GameApp.iLocation;
        Play.until(e, Play.DOWN, () -> game.ball.selectedIndex == 3); // save
        Play.until(e, Play.FIRE, () -> GameScreen.challengeSaveDirty); // its question
        // Each shows call swaps a single text id, so this proves that the dialog uses text 270 and
        // not 269.
        assertTrue("quick play's save question", shows(e, 270) && !shows(e, 269));
        Play.until(e, Play.FIRE, () -> !GameScreen.challengeSaveDirty && GameApp.iQuickLoadAvailable == 1); // and confirm
        assertNotNull(Emulator.records("saveQuick"));
        assertEquals(1, GameApp.iQuickLoadAvailable);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("saveQuick")[0]));
        // After eight skipped ints the record holds the left score, the right score and the clock
        // in whole units. The saved clock equals currentAngle shifted right by 16.
        in.skipBytes(8 * 4);
        int savedLeft = in.readInt(), savedRight = in.readInt(), savedClock = in.readInt();
        assertEquals(clock >> 16, savedClock);

        // Raising the opponent's score by 5 makes the load observable: the wait below ends only
        // when the saved score returns.
        game.lapScores[1] = savedRight + 5;
        Play.until(e, Play.DOWN, () -> game.ball.selectedIndex == 4); // load
        Play.until(e, Play.FIRE, () -> GameScreen.isMuted); // its question
        assertTrue("quick play's load question", shows(e, 258) && !shows(e, 257));
        Play.until(e, Play.FIRE, () -> game.lapScores[1] == savedRight); // and confirm
        assertEquals(savedLeft, game.lapScores[0]);
        assertEquals(savedRight, game.lapScores[1]);
        assertEquals("the same city", city, GameApp.iLocation);
        assertEquals(VersusMenu.playerName(GameApp.playerIndices[0]), GameScreen.firstName);
        assertEquals(VersusMenu.playerName(GameApp.playerIndices[1]), GameScreen.player2Name);
        Play.until(e, Play.UP, () -> game.ball.selectedIndex == 1); // continue
        // the "loaded" notice keeps the menu a while; the loaded match then starts with its intro
        Play.until(e, Play.FIRE, () -> !GameScreen.chasing && !game.isIntro);
        Play.until(e, Play.RIGHT_SOFT, () -> GameScreen.chasing);
        Play.until(e, Play.UP, () -> game.ball.selectedIndex == 5); // main menu
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1 && ScreenManager.currentScreen2 == FrontEnd.mainMenu);
    }

    /**
     * Whether the screen shows text id: it changes when that text does. The looks are taken
     * between two frames, on the thread that runs them.
     */
    private static boolean shows(Emulator e, int id) throws Exception {
        // The real text bytes are kept so that the finally block can restore them even if a
        // capture throws.
        byte[] kept = MultiLingual.textdata[id];
        java.io.ByteArrayOutputStream other = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(other).writeUTF("WWWW WWWW");
        for (int i = 0; i < 10; i++) {
            final int[][] looks = new int[3][];
            // All three captures run in one callSerially task, so no frame runs between them:
            // looks[0] is the real screen, looks[1] the screen with the swapped text, and looks[2]
            // the real screen again.
            Application.display.callSerially(() -> {
                looks[0] = e.screen();
                MultiLingual.textdata[id] = other.toByteArray();
                try {
                    looks[1] = e.screen();
                } finally {
                    MultiLingual.textdata[id] = kept;
                }
                looks[2] = e.screen();
            });
            assertTrue("looked", e.waitFor(10000, () -> looks[2] != null));
            // If the first and last captures differ, something else moved on screen, so the try
            // repeats, up to ten times. When they agree, the text is shown exactly when the swap
            // changed the middle capture.
            if (java.util.Arrays.equals(looks[0], looks[2])) {
                return !java.util.Arrays.equals(looks[0], looks[1]);
            }
        }
        throw new AssertionError("the screen never held still");
    }
}
