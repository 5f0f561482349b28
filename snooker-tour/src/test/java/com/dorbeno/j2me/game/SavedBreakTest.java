/*
 * Checks that a frame saved mid-break resumes before the break. It starts a two-player frame and
 * plays the break at full power, then opens the pause menu while the balls are still moving (state
 * 5). It picks the menu's last item to save and leave. After continuing from the front end, it
 * checks that no shot is counted and the cue ball is in hand. Keys go through emu.press with a 300
 * ms hold, and each loop is bounded so a stuck state fails its assertion instead of hanging.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import org.junit.Test;

/** Two players: a frame saved (the pause menu's last item) while the break runs is continued before
 * the break, the cue ball in hand again. */
public class SavedBreakTest {

    @Test
    public void continuedBeforeTheBreakWithTheCueBallInHand() throws Exception {
        Play.toTwoPlayerFrame();
        // Precondition: the break has not been taken yet.
        assertTrue("the break", PoolTable.firstShot && PoolTable.shotCount == 0);
        for (int i = 0; i < 20 && PoolGameScreen.gameLogic.state != 5; i++) {
            if (PoolGameScreen.gameLogic.state == 4) {
                // Forced each time state 4 is seen, so the next fire shoots at that power and
                // state 5 lasts long enough to pause in.
                PoolGameScreen.cuePower = 65536; // full power: the break runs a while
            }
            Play.emu.press(Play.FIRE, 300);
        }
        assertEquals("the break runs", 5, PoolGameScreen.gameLogic.state);
        // Back is pressed up to ten times until the pause menu reports open.
        for (int i = 0; i < 10 && !PoolGameScreen.menuOpen; i++) {
            Play.emu.press(Play.BACK, 300);
        }
        assertTrue("pause menu", PoolGameScreen.menuOpen);
        // Without this check the menu could have opened after the balls stopped, and the save
        // would not be mid-break.
        assertEquals("opened while the break runs", 5, PoolGameScreen.gameLogic.state);
        MenuLayout menu = (MenuLayout) Play.field(PoolGameScreen.class, "currentMenu");
        // The last item's index is size() - 1; down moves the selection until it is reached, with
        // at most twelve presses.
        for (int i = 0; i < 12 && menu.iSelected != menu.controlList.size() - 1; i++) {
            Play.keys(Play.DOWN);
        }
        Play.keys(Play.FIRE); // save and leave
        assertTrue("front end", Play.emu.waitFor(20000, () -> GameApp.state == 1));
        ScreenLayout start = (ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu");
        // Fire is pressed until controlsMenu shows; each at() call can wait up to ten seconds, so
        // this loop may take up to five times that.
        for (int i = 0; i < 5 && !Play.at(start); i++) {
            Play.keys(Play.FIRE);
        }
        assertTrue("continue menu", Play.at(start));
        Play.choose(5); // two players, continued
        assertTrue("the frame continues", Play.emu.waitFor(20000, () -> GameApp.state == 2));
        assertEquals("before the break", 0, PoolTable.shotCount);
        assertTrue("the cue ball in hand", PoolTable.cueBallInHand);
    }
}
