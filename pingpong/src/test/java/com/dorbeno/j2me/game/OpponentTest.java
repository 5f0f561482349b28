package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Quick match: the picker steps through the players; a locked one cannot be picked. */
public class OpponentTest {

    @Test
    public void lockedPlayersCannotBePicked() {
        Emulator e = Play.toMenu();
        OpponentSelectScreen.unlockStates[1] = 0; // player 1 locked
        for (int i = 0; i < 10 && !e.waitFor(300, () -> MenuCore.current instanceof OpponentSelectScreen); i++) {
            e.press(Play.FIRE, 300); // START, then OK on the quick match page
        }
        assertTrue(e.waitFor(5000, () -> MenuCore.current instanceof OpponentSelectScreen && OpponentSelectScreen.state == 2));
        e.press(Play.RIGHT, 200);
        assertEquals(1, OpponentSelectScreen.selectedOpponent);
        e.press(Play.FIRE, 500);
        assertEquals("locked: no match", 1, GameApp.screenState);
        e.press(Play.RIGHT, 200);
        e.press(Play.FIRE, 500);
        assertTrue(e.waitFor(5000, () -> GameApp.screenState == 2));
        assertEquals(2, GameLogic.difficultyLevels[1]);
        // skill, power, speed: the picked player's rows of the skill table drive the computer
        assertEquals(GameLogic.getSkillValue(2, 3) > GameLogic.getSkillValue(0, 3), GameLogic.getAiTable(1)[0] >= GameLogic.getAiTable(0)[0]);
        assertTrue("the skill blends the table's limits", GameLogic.getAiTable(1)[0] > 131072 && GameLogic.getAiTable(1)[0] < 196608);
    }
}
