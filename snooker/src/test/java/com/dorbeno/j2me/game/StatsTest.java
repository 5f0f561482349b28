package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A played shot counts in the frame's stats; the ended match adds them to the stats page's totals
 * (once, also when conceded), and its best break goes into the best-break table, which replays it.
 */
public class StatsTest {

    @Test
    public void shotsCountIntoTheStatsPage() {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        for (int i = 0; i < 4 && GameScreen.getStat(0, 0) == 0; i++) {  // the computer may break
            Play.shoot(emu);
            emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot);
        }
        assertEquals("one shot of the player in this frame", 1, GameScreen.getStat(0, 0));
        assertEquals("no totals yet", 0, GameScreen.getStat(2, 0));
        GameScreen.bestBreak = 50;                            // as if the shot had been a break of 50
        GameScreen.copyVector(GameScreen.vecBreak, GameScreen.vecBestBreak);
        assertTrue("conceded", Play.pauseMenu(emu, GameScreen.controlConcede, () -> GameLogic.gameConceded));
        int shots = GameScreen.getStat(0, 0);
        for (int i = 0; i < 10 && ScreenStack.currentContainer != FrontEnd.menuMain; i++) {
            emu.press(GameScreen.dialogOpen ? Play.BACK : Play.FIRE, 1000);  // closes the pause menu, on to the end
        }
        assertTrue("match over", emu.waitFor(8000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        assertEquals("the conceded frame's shots count once in the totals", shots, GameScreen.getStat(2, 0));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuMain.getSelected() == FrontEnd.controlRecords));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuRecords));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuRecords.getSelected() == FrontEnd.controlStats));
        assertTrue("stats page", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.screenStats));
        assertTrue(Play.until(emu, Play.BACK, () -> ScreenStack.currentContainer == FrontEnd.menuRecords));
        assertTrue(Play.until(emu, Play.UP, () -> FrontEnd.menuRecords.getSelected() == FrontEnd.controlRecordsBreaks));
        assertTrue("best breaks", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuRecordsBreaks));
        assertTrue("the break entered", ((TextImage) FrontEnd.controlRecordsBreak[0].controlImage).text.endsWith(" : 50"));
        assertEquals("under player one's name", GameScreen.strPlayerName[0], GameApp.hiscoreTable.getName(1, 0));
        assertTrue("and replayed", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateReplay));
    }
}
