package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * The opponent screen as painted: its labels are laid out (centred in their rows), not all drawn
 * at the screen's top left corner.
 */
public class OpponentScreenTest {
    @Test
    public void theOpponentsNameIsDrawnInItsRow() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen);
        String name = TournamentScreen.teamNames[TournamentScreen.selectedTeam];
        assertTrue("the opponent's name centred, below the title", emu.waitFor(20000, () -> {
            for (Object[] t : Recorder.paintScreen().texts) {
                if (t[0].equals(name) && (Integer) t[1] > 60 && (Integer) t[2] > 40 && (Integer) t[2] < 300) {
                    return true;
                }
            }
            return false;
        }));
    }
}
