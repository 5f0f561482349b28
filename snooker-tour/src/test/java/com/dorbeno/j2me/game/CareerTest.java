package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Career tour: the tour opens on its first stage, a match starts, is saved from the pause menu and continued
 * (the computer's shot planner set at the saved difficulty). */
public class CareerTest {

    @Test
    public void aTourMatchIsSavedAndContinued() throws Exception {
        Play.toMainMenu(Play.FIRE);
        Play.choose(0);
        ScreenLayout start = (ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu");
        assertTrue(Play.at(start));
        Play.choose(4);
        assertTrue("tour table", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "chooseMenu")));
        Play.choose(1);
        assertTrue("tour", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "levelSelectScreen")));
        assertEquals(1, MainMenuScreen.menuMode);
        assertEquals(0, ChallengeScreen.stageIndex);
        assertEquals("career slot", 0, MainMenuScreen.choice);
        // Ding Junhui (third in the player list) plays in the tour's first frame
        for (int i = 0; i < 15 && GameApp.state != 2; i++) {
            boolean choosing = ScreenStack.currentContainer == MainMenuScreen.playScreen;
            Play.keys(choosing && (Integer) Play.field(PlayerSelect.class, "leftIndex") < 2 ? Play.RIGHT : Play.FIRE);
        }
        assertEquals("a tour match", 2, GameApp.state);
        assertEquals(PlayerSelect.indexOfCode("JUNHUI"), PoolTable.playerCharacter);
        assertEquals("against Selby", PlayerSelect.indexOfCode("SELBY"), PoolTable.opponent);
        for (int i = 0; i < 30 && PoolTable.gameOver; i++) {
            Play.keys(Play.FIRE); // the break: the human's or the computer's
        }
        // pause menu (opened while aiming or placing the cue ball, the right soft key), its last item: save and leave
        for (int i = 0; i < 60 && !PoolGameScreen.menuOpen; i++) {
            int state = PoolGameScreen.gameLogic.state;
            Play.keys(state >= 2 && state <= 4 || state == 10 ? Play.BACK : Play.FIRE);
        }
        int[] scores = PoolTable.playerScores.clone();
        int stage = ChallengeScreen.stageIndex, round = (Integer) Play.field(ChallengeScreen.class, "roundIndex");
        assertTrue("pause menu", PoolGameScreen.menuOpen);
        MenuLayout menu = (MenuLayout) Play.field(PoolGameScreen.class, "currentMenu");
        for (int i = 0; i < 12 && menu.iSelected != menu.controlList.size() - 1; i++) {
            Play.keys(Play.DOWN);
        }
        Play.keys(Play.FIRE);
        assertTrue("front end", Play.emu.waitFor(20000, () -> GameApp.state == 1));
        assertNotNull("saved", Emulator.records("career"));
        ChallengeScreen.stageIndex = -1;
        PoolTable.playerScores[0] = PoolTable.playerScores[1] = -1;
        // the computer's shot planner as the match had it, then another difficulty (as a quick match chosen meanwhile leaves it)
        int difficulty = PoolTable.difficulty, planLevel = (Integer) Play.field(ShotPlanner.class, "level");
        PoolTable.difficulty = difficulty == 0 ? 2 : 0;
        for (int i = 0; i < 5 && !Play.at(start); i++) {
            Play.keys(Play.FIRE);
        }
        assertTrue("continue menu", Play.at(start));
        Play.choose(4);
        assertTrue("the match continues", Play.emu.waitFor(20000, () -> GameApp.state == 2));
        assertEquals(stage, ChallengeScreen.stageIndex);
        assertEquals(round, Play.field(ChallengeScreen.class, "roundIndex"));
        assertEquals(scores[0], PoolTable.playerScores[0]);
        assertEquals(scores[1], PoolTable.playerScores[1]);
        assertEquals("the saved difficulty", difficulty, PoolTable.difficulty);
        assertEquals("the planner set at the saved difficulty", planLevel, Play.field(ShotPlanner.class, "level"));
    }
}
