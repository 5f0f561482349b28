package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Once play is on (past the frame's intro, state 0), the play screen draws the soft-key bar image (FrontEnd.gfxBar) along the bottom of the screen. */
public class SoftKeyBarTest {
    static boolean barDrawn() {
        Recorder g = new Recorder();
        try {
            GameApp.gameScreen.paint(g);
        } catch (RuntimeException e) {
            return false;  // painted while the game thread changed state; paint again
        }
        int top = BaseScreen.displayHeight - FrontEnd.gfxBar.getRectHeight(0);
        for (Recorder.Draw d : g.draws) {
            if (d.image != null && d.image == FrontEnd.gfxBar.getImage(0) && d.y == top && d.x == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSoftKeyBarIsDrawnInPlay() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        Play.quickMatch(emu);
        assertTrue("play on", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState != 0));
        assertTrue("the bar is drawn at the bottom", emu.waitFor(20000, SoftKeyBarTest::barDrawn));
    }
}
