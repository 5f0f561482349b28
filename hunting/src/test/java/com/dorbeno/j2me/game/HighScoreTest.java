/*
 * Checks the score tables by pressing keys in the emulator and reading the game's static state,
 * some of it through reflection. The menu path opens a weapon's table; its first name and its
 * title are then checked against HuntController.getLabel(1). The test then backs out to the main
 * menu and forces an arcade round to end with 900 points. GameApp.hiScores must then hold that
 * score between 1000 and 800 in table 0, and a "hiscore" record store must exist.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** One score table per weapon: shown from the menu, and an arcade round's points go in at their rank. */
public class HighScoreTest {

    @Test
    public void tablesPerWeaponAndAnArcadeScoreGoesIn() throws Exception {
        Play.toMainMenu();
        Play.keys(Play.DOWN, Play.FIRE);
        assertTrue(Play.emu.waitFor(8000, () -> ScreenStack.screenState == ScreenStack.eScreenOpen
                && ScreenStack.currentContainer != MainMenuScreen.mainMenu));
        ScreenLayout weapons = ScreenStack.currentContainer;
        Play.keys(Play.FIRE);
        assertTrue(Play.emu.waitFor(8000, () -> ScreenStack.currentContainer != weapons
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        // DOWN then FIRE picks the second entry, which is why the title must match
        // HuntController.getLabel(1).
        Play.keys(Play.DOWN, Play.FIRE);
        ScreenLayout table = (ScreenLayout) Play.field(MainMenuScreen.instance, "scoreLayout");
        Play.waitScreen(table);
        TextLayout names = (TextLayout) Play.field(MainMenuScreen.instance, "scoreNames");
        assertEquals("MATT", ((TextImage) names.controlList.elementAt(0)).text.trim());
        assertEquals("second weapon's table", HuntController.getLabel(1),
                ((TextImage) ((TextLayout) Play.field(MainMenuScreen.instance, "scoreTitle")).controlList.elementAt(0)).text.trim());

        // Three right-soft-key presses each wait for the screen below to open, ending back on the
        // main menu.
        Play.back();
        Play.back();
        Play.back();
        Play.waitScreen(MainMenuScreen.mainMenu);
        Play.startArcade();
        Play.fireUntilPlaying();
        // The lowered time limit lets the round end within the five-second wait; state 3 is what
        // the test takes as round over.
        GameScreen.points = 900;
        GameScreen.timeLimit = 100;
        assertTrue("round over", Play.emu.waitFor(5000, () -> GameScreen.level.state == 3));
        // Rank 1 of table 0 now holds 900 under the name text MultiLingual.get(120), with 1000
        // above it and 800 pushed below it.
        assertEquals(1000, GameApp.hiScores.getScore(0, 0));
        assertEquals(900, GameApp.hiScores.getScore(0, 1));
        assertEquals(MultiLingual.get(120), GameApp.hiScores.getName(0, 1));
        assertEquals(800, GameApp.hiScores.getScore(0, 2));
        assertNotNull("saved", Emulator.records("hiscore"));
    }
}
