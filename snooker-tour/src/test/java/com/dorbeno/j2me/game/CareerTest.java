package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import org.junit.Test;

/** Career tour: the tour screen opens on the first stage. */
public class CareerTest {

    @Test
    public void theTourOpensOnItsFirstStage() throws Exception {
        Play.toMainMenu(Play.FIRE);
        Play.choose(0);
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu")));
        Play.choose(4);
        assertTrue("tour table", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "chooseMenu")));
        Play.choose(1);
        assertTrue("tour", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "levelSelectScreen")));
        assertEquals(1, MainMenuScreen.menuMode);
        assertEquals(0, ChallengeScreen.stageIndex);
        assertEquals("career slot", 0, MainMenuScreen.choice);
    }
}
