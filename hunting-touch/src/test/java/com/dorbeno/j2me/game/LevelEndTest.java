package com.dorbeno.j2me.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.Screen;

/**
 * A level's end and a quit go back to the menus with every frame drawn: the hunt, still on the
 * display until setCurrent takes effect, was painted once more from its released pictures
 * (NullPointerException, "backdropLayers[0] is null").
 */
public class LevelEndTest {

    @Test
    public void levelEndAndQuitPrintNoException() {
        Emulator e = Play.toMenu();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Play.choose(e, 0);                   // ARCADE
            Play.choose(e, 0);                   // level 1
            Play.toHunt(e);
            GameEngine.timeLeftMs = 1;
            assertTrue("time up", e.waitFor(3000, () -> GameEngine.logic.phase == 3));
            e.press(Play.FIRE, 400);             // the leaderboard
            e.press(Play.FIRE, 600);             // back to the levels
            assertSame(FrontEnd.instance, Screen.active);

            Play.choose(e, 0);                   // level 1 again
            Play.toHunt(e);
            e.touch(220, 300, 400);              // pause
            Play.choose(e, 2);                   // QUIT
            e.press(-6, 600);                    // yes
            assertSame(FrontEnd.mainMenu, FrontEnd.instance.menuItems);
        } finally {
            System.setErr(old);
        }
        assertFalse("exception printed: " + err, err.toString().contains("Exception"));
    }
}
