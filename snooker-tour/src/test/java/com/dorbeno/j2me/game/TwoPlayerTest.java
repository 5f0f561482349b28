package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import org.junit.Test;

/** Two players: 10 reds (its one menu), both players at the table, no computer turn; the match
 * won by player one (one frame) unlocks no pro, whichever pro was played before. */
public class TwoPlayerTest {

    @Test
    public void twoPlayersShareTheTable() throws Exception {
        Play.toMainMenu(Play.STAR);
        PoolTable.opponent = 2; // as a tour match against a pro still locked in quick match leaves it
        int unlocked = MainMenuScreen.unlockCounts[0];
        Play.choose(0);
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu")));
        Play.choose(5);
        assertTrue("reds", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "difficultyMenu")));
        Play.choose(2);
        assertTrue("playing", Play.emu.waitFor(20000, () -> GameApp.state == 2));
        assertEquals("two players", 0, PoolTable.playerMode);
        assertEquals("10 reds and 7 colours", 17, PoolTable.ballCount);
        for (int turn = 0; turn < 2; turn++) {
            PoolTable.currentPlayer = turn;
            PoolTable.updateAutoFlag();
            assertFalse("player " + turn + " plays by hand", PoolTable.autoPlay);
        }
        Play.forceWin();
        assertTrue("the match over: the main menu", Play.at(MainMenuScreen.mainMenu, 30000));
        assertEquals("no pro unlocked", unlocked, MainMenuScreen.unlockCounts[0]);
    }
}
