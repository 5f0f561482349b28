package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import unnamed.BoneLookup;
import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.HuntSim;
import unnamed.Screen;

/** Arcade: an animal walking left is drawn mirrored, its head hit where drawn; shot, it plays its shot animation to the end and falls (sinks out of sight). */
public class ShotAnimalTest {

    @Test
    public void anAnimalShotWalkingLeftFalls() {
        Emulator e = Play.toMenu();
        Play.choose(e, 0, () -> FrontEnd.instance.menuItems != FrontEnd.mainMenu); // ARCADE
        Play.choose(e, 0, () -> Screen.active == GameApp.game);   // level 1
        Play.toHunt(e);
        HuntSim sim = GameEngine.logic;
        // The animals walk in from the left; each is turned to walk left (the program's direction mode 0).
        Play.onGameThread(e, () -> {
            for (int i = 0; i < sim.animalCount; i++) {
                sim.setWalkDirection(i, 0);
            }
        });
        Emulator.sleep(300); // a few steps: each takes the facing from the walk
        int[] trans = {-1}, headX = {0};
        Graphics g = new Graphics() {
            public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int a) { trans[0] = t; }
        };
        // Drawn as drawAnimals draws it; the placeholder skeleton's head faces right (x 10 to 18).
        assertTrue("drawn walking left", e.waitFor(5000, () -> {
            Play.onGameThread(e, () -> {
                BoneLookup animal = GameApp.game.animals[0];
                if (sim.velocities[0][0] >= 0) return;
                animal.draw(g, 120, 160, false);
                for (int y = animal.top; y < animal.bottom; y++)
                    for (int x = animal.left; x < animal.right; x++)
                        if (animal.hitTest(x, y, -1) == HuntSim.headBone[sim.animalType[0]]) headX[0] = x;
            });
            return trans[0] != -1;
        }));
        assertEquals("mirrored", Sprite.TRANS_MIRROR, trans[0]);
        assertTrue("its head left of its feet: " + headX[0], headX[0] < 0);
        int[] shot = {-1};
        assertTrue("an animal walking left is shot", e.waitFor(20000, () -> {
            Play.onGameThread(e, () -> {
                GameApp.game.selectWeapon(0);    // the rifle: one bullet, no scatter
                for (int i = 0; i < sim.animalCount && shot[0] == -1; i++) {
                    if (sim.behavior[i] != 1 && sim.velocities[i][0] < 0 && Play.headShot(i)) {
                        shot[0] = i;
                    }
                }
            });
            return shot[0] != -1;
        }));
        int hit = shot[0];
        assertEquals("shot", 1, sim.behavior[hit]);
        assertTrue("it falls", e.waitFor(20000, () -> sim.startleTimer[hit] > 0));
    }
}
