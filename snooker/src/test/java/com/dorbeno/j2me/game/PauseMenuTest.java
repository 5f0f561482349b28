package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The pause menu during a frame: the controls help, the sound switch, and concede (after a question),
 * at the frame's start; the frame's end behind the still open menu is painted.
 */
public class PauseMenuTest {

    @Test
    public void pauseMenuControlsSoundAndConcede() {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        boolean controls = FrontEnd.oneTimeShowControls;
        assertTrue("controls help switched", Play.pauseMenu(emu, GameScreen.controlShowControls,
                () -> FrontEnd.oneTimeShowControls != controls));
        assertTrue("sound off", Play.pauseMenu(emu, GameScreen.controlSound, () -> !FrontEnd.sound));
        assertTrue("conceded", Play.pauseMenu(emu, GameScreen.controlConcede, () -> GameLogic.gameConceded && GameLogic.gameOver));
        assertTrue("painted behind the menu", emu.waitFor(5000, () -> GameScreen.game.currentState == GameLogic.stateMatchSummary
                && GameScreen.dialogOpen && paints()));
    }

    private static boolean paints() {
        GameApp.gameScreen.paint(new Recorder());
        return true;
    }
}
