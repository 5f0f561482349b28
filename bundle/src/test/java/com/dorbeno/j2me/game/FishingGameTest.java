package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyreria.GameMidlet;
import com.dorbeno.j2me.test.Emulator;
import org.junit.Test;
import unnamed.GameScene;
import unnamed.MainCanvas;
import unnamed.MenuScreen;

/**
 * The pack starts the fishing game (game 2): logo, menu, a fish caught, saved to a slot, loaded
 * back; the sound option is kept; leaving the game returns to the pack's menu.
 */
public class FishingGameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    @Test
    public void packStartsTheFishingGameAndGetsItBack() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        Emulator emu = Emulator.start("com.cyreria.GameMidlet", 240, 320);
        assertTrue(emu.waitFor(8000, () -> GameMidlet.instance.getCurrentModule() != null));
        emu.press(DOWN, 100);
        emu.press(FIRE, 0);
        // logo first, then the game's menu
        assertTrue(emu.waitFor(8000, () -> GameApp2.mainScreen != null && Application2Running()));
        assertTrue(emu.waitFor(6000, () -> GameApp2.state == 1));
        assertTrue(emu.current() instanceof MainCanvas);

        // options: sound off
        emu.press(DOWN, 100);
        emu.press(DOWN, 100);
        emu.press(FIRE, 100);
        emu.press(FIRE, 100);
        assertFalse(MenuScreen.soundEnabled);
        emu.press(DOWN, 100);
        emu.press(FIRE, 100);

        // play: cast, wait for a fish of the pool to bite, strike, reel it in against its runs
        emu.press(FIRE, 300);
        assertEquals(2, GameApp2.state);
        long end = System.currentTimeMillis() + 120000;
        while (GameScene.session.fish == 0 && System.currentTimeMillis() < end) {
            emu.waitFor(3000, () -> GameApp2.gameScene.phase == GameScene.READY);
            emu.press(FIRE, 0);
            if (!emu.waitFor(5000, () -> GameApp2.gameScene.phase == GameScene.BITE)) {
                emu.press(FIRE, 100); // reel the lure in and cast again
                continue;
            }
            emu.press(FIRE, 0);
            while (GameApp2.gameScene.phase == GameScene.REELING) {
                int mode = Enemies.mode;
                if (mode != 0) {
                    emu.press(mode == 1 ? RIGHT : LEFT, 0);
                }
                emu.press(FIRE, 0);
            }
        }
        assertEquals(1, GameScene.session.fish);
        assertTrue(GameScene.session.casts >= 1);
        int weight = GameScene.session.weight;
        assertTrue(weight >= 160);

        emu.waitFor(3000, () -> GameApp2.gameScene.phase == GameScene.READY);
        // pause menu: save to slot 1, then a new game and load slot 1
        emu.press(SOFT, 200);
        emu.press(DOWN, 100);
        emu.press(FIRE, 100);
        emu.press(FIRE, 500);
        assertNotNull(Emulator.records("game0"));
        emu.press(DOWN, 100);
        emu.press(DOWN, 100);
        emu.press(FIRE, 500); // main menu
        emu.press(FIRE, 500); // play: a new day
        assertEquals(0, GameScene.session.fish);
        emu.press(SOFT, 200);
        emu.press(UP, 100);
        emu.press(FIRE, 500); // main menu
        emu.press(DOWN, 100);
        emu.press(FIRE, 100); // load
        emu.press(FIRE, 800); // slot 1
        assertEquals(2, GameApp2.state);
        assertEquals(1, GameScene.session.fish);
        assertEquals(weight, GameScene.session.weight);

        // exit: back to the pack's menu, options kept
        emu.press(SOFT, 200);
        emu.press(UP, 100);
        emu.press(FIRE, 500);
        emu.press(UP, 100);
        emu.press(FIRE, 0);
        assertTrue(emu.waitFor(8000, () -> emu.current() instanceof com.cyreria.GameScreen));
        assertEquals(0, Emulator.records("options")[0][0]);
    }

    static boolean Application2Running() {
        return com.dorbeno.j2me.lib.sys.Application2.running;
    }
}
