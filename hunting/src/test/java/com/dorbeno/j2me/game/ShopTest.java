/*
 * Drives a career from the cheat keys through a won day to the shop before the next day, buys
 * flashbangs with stars and throws one in the hunt. The GameSequence.screenPage values 5 and 2
 * mark the pages the test steps through. nextFrame runs between presses so each page's frame is
 * over first.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The upgrade shop before a career day, paid in stars; a flashbang bought there is thrown in the hunt. */
public class ShopTest {

    static void hunt() {
        Play.waitScreen(MainMenuScreen.instance.mapScreen);
        Play.pressUntil(Play.FIRE, () -> ScreenStack.currentContainer == GameApp.mainScreen);
        Play.fireUntilPlaying();
    }

    @Test
    public void buyAFlashbangAndThrowIt() throws Exception {
        Play.toMainMenu();
        // These are the keys BaseScreen.keyPressed compares against cheatSequence before it sets
        // cheatsEnabled; the pause menu's cheatWinItem then wins the day.
        Play.keys('*', '#', '1', '3', '7', '9');
        Play.startCareer();
        Play.dayIntroToMap();
        hunt();
        Play.pauseMenu("cheatWinItem");
        assertTrue("day won", Play.emu.waitFor(8000, () -> GameScreen.level.state == 3));
        Play.toResults();
        Play.keys(Play.SOFT_LEFT);
        assertTrue("mission page", Play.emu.waitFor(3000, () -> GameSequence.screenPage == 5));
        Play.nextFrame();
        Play.keys(Play.SOFT_LEFT);
        assertTrue("next day", Play.emu.waitFor(3000, () -> GameSequence.screenPage == 2));
        Play.nextFrame();
        GameApp.stage = 7; // the stars of a few days won
        Play.keys(Play.SOFT_LEFT);
        assertTrue("shop", Play.emu.waitFor(8000, () -> ScreenStack.currentContainer == GameApp.mainScreen
                && GameApp.firstRun && GameApp.inMenu));
        Play.nextFrame(); // the hunt screen's open() is over
        Play.keys(Play.SOFT_LEFT);
        assertTrue("shop open", Play.emu.waitFor(2000, () -> GameApp.paused));
        Play.keys(Play.SOFT_LEFT);
        // One purchase gives five flashbangs for five stars, so stage goes from 7 to 2; a second
        // try with 2 stars must leave the shop closed.
        assertEquals("five flashbangs", 5, GameScreen.totalAmmo[0]);
        assertEquals("paid five stars", 2, GameApp.stage);
        Play.keys(Play.SOFT_LEFT);
        assertTrue("too few stars to shop", !GameApp.paused);
        Play.keys(Play.SOFT_RIGHT);
        hunt();
        // Key 0 throws a flashbang, taking the count from 5 to 4.
        Play.keys('0');
        assertEquals("one thrown", 4, GameScreen.totalAmmo[0]);
    }
}
