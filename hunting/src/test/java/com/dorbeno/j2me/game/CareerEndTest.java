package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The career's ends: a failed day is game over and is tried again; the last stage of a campaign
 * opens the next campaign and a new weapon; the last stage of the last campaign completes the game
 * and rolls the credits.
 */
public class CareerEndTest {

    static int page() throws Exception {
        java.lang.reflect.Field f = GameSequence.class.getDeclaredField("screenPage");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** From the day intro: the map, the hunt, then a win with the pause menu's cheat or a lost day. */
    static void playDay(boolean win) throws Exception {
        Play.dayIntroToMap();
        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer == GameApp.mainScreen);
        Play.fireUntilPlaying();
        if (win) {
            Play.pauseMenu("cheatWinItem");
        } else {
            GameScreen.timeLimit = 100;
        }
        assertTrue("day over", Play.emu.waitFor(8000, () -> GameScreen.level.state == 3));
        Play.toResults();
        assertEquals("result summary", 4, page());
        Play.keys(Play.SOFT_LEFT);
    }

    @Test
    public void gameOverNextCampaignAndGameComplete() throws Exception {
        Play.toMainMenu();
        Play.keys('*', '#', '1', '3', '7', '9');
        Play.startCareer();
        GameApp.ammo[0] = 0; // every stage of the first campaign open
        GameApp.stageTimer = GameApp.hitCount = 15;

        playDay(false);
        assertEquals("game over", 8, page());
        Play.keys(Play.SOFT_LEFT);
        assertEquals("the day again", 2, page());

        playDay(true);
        assertEquals(5, page());
        assertEquals("shotgun still locked", 2, GameApp.lives);
        Play.keys(Play.SOFT_LEFT);
        Play.waitScreen(MainMenuScreen.mainMenu);
        assertEquals("second campaign", 1, GameApp.kills);
        assertEquals("shotgun unlocked", 1, GameApp.lives);
        assertEquals(0, GameApp.stageTimer);

        Play.startCareer();
        GameApp.kills = 2; // the third campaign, all its stages open
        GameApp.ammo[2] = 0;
        GameApp.stageTimer = GameApp.hitCount = 15;
        playDay(true);
        Play.keys(Play.SOFT_LEFT);
        assertEquals("game complete", 9, page());
        Play.keys(Play.SOFT_LEFT);
        Play.waitScreen(MainMenuScreen.creditsText);
    }
}
