/*
 * Plays an arcade hunt and checks its rules by reading and overwriting HuntController and
 * GameScreen fields, partly through reflection. Animal movement, the walk-back mode, screen
 * projection and crosshair movement are checked first. Shots are then fired straight through
 * tryShot, reading GameScreen.hitResult and hitIndex, to hit an animal, run a reload and miss on a
 * prop.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Method;

import org.junit.Test;

/** The hunt: animals walk, the crosshair follows the keys, a hit animal falls, an empty gun reloads, a shot on a prop startles the animals near it. */
public class HuntTest {

    @Test
    public void aimShootAndReload() throws Exception {
        Play.toMainMenu();
        Play.startArcade();
        Play.fireUntilPlaying();
        HuntController level = GameScreen.level;

        int[][] walkFrom = new int[level.animalCount][];
        for (int i = 0; i < walkFrom.length; i++) {
            // Copies are needed because the wait below reads animalPos live; only x and z, indices
            // 0 and 2, are compared.
            walkFrom[i] = level.animalPos[i].clone();
        }
        assertTrue("animals move", Play.emu.waitFor(1500, () -> {
            boolean moved = false;
            for (int i = 0; i < walkFrom.length; i++) {
                moved |= walkFrom[i][0] != level.animalPos[i][0] || walkFrom[i][2] != level.animalPos[i][2];
            }
            return moved;
        }));

        // An animal back from the edge (mode 4, set: test shortcut) walks while within the edges.
        int[] modes = (int[]) Play.field(level, "animalMode");
        int[][] vel = (int[][]) Play.field(level, "animalVel");
        // Animal 0 is put at x 0 with a positive x velocity in mode 4, so a rising x while mode
        // stays 4 shows it walking inward.
        level.animalPos[0][0] = 0;
        vel[0][0] = 2 << 16;
        vel[0][1] = 0;
        modes[0] = 4;
        assertTrue("walks back in", Play.emu.waitFor(1500, () -> modes[0] == 4 && level.animalPos[0][0] > 0));

        // projectPoint is private and static, hence setAccessible and the null receiver; it writes
        // the screen point of a position into its first array.
        Method project = GameScreen.class.getDeclaredMethod("projectPoint", int[].class, int[].class);
        project.setAccessible(true);
        int[] a = new int[3], b = new int[3];
        int[] posA = level.animalPos[0].clone(), posB = posA.clone();
        for (int i = 1; i < level.animalCount && java.util.Arrays.equals(posA, posB); i++) {
            posB = level.animalPos[i].clone();
        }
        assertTrue("two animals at different places", !java.util.Arrays.equals(posA, posB));
        project.invoke(null, a, posA);
        project.invoke(null, b, posB);
        assertTrue("drawn at different screen points", a[0] != b[0] || a[1] != b[1]);

        int[] aim = (int[]) Play.field(GameApp.mainScreen, "aimPosition");
        int aimX = aim[0];
        Play.emu.display().keyPressed(Play.RIGHT);
        boolean moved = Play.emu.waitFor(600, () -> aim[0] > aimX);
        // The key is released before the assert, so a failure does not leave RIGHT held.
        Play.emu.display().keyReleased(Play.RIGHT);
        assertTrue("aim moves right", moved);

        int target = -1;
        // Up to 40 passes 100 ms apart, since on any one pass each shot may miss its animal; each
        // shot aims at the centre of the animal's bounds, so minX -10 and maxX 30 put it 10 pixels
        // right of the projected point.
        for (int tries = 0; tries < 40 && target == -1; tries++) {
            for (int i = 0; i < level.animalCount && target == -1; i++) {
                int[] at = new int[3];
                project.invoke(null, at, level.animalPos[i]);
                Animal animal = GameApp.mainScreen.animals[i];
                int x = at[0] + (animal.boundsMinX + animal.boundsMaxX) / 2;
                int y = at[1] + (animal.boundsMinY + animal.boundsMaxY) / 2;
                level.tryShot(x, y);
                // A hitResult of 0 counts as a hit, and hitIndex names the animal.
                if (GameScreen.hitResult == 0) {
                    target = GameScreen.hitIndex;
                }
            }
            Emulator.sleep(100);
        }
        assertTrue("an animal was hit", target != -1);
        // A final copy for the lambda below.
        int hit = target;
        int[] mode = (int[]) Play.field(level, "animalMode");
        assertTrue("it falls and fades out", Play.emu.waitFor(8000, () -> mode[hit] == 1 && level.fadeProgress[hit] > 0));
        assertTrue("points for it", GameScreen.points > 0);

        int[] ammo = (int[]) Play.field(level, "ammo");
        // With one round left the next shot empties the gun, so FIRE is pressed until isReloading
        // is true; ammo must come back to 20 with the round still in state 2.
        ammo[0] = 1;
        Play.pressUntil(Play.FIRE, level::isReloading);
        assertTrue("reloaded", Play.emu.waitFor(8000, () -> ammo[0] == 20));
        assertEquals(2, level.state);

        // A shot on a prop (a miss) startles an animal of that row near the prop, not one far from it.
        int[][][] props = GameScreen.animalHitAreas;
        // 4096 ints of -1 set all 131072 bits (4096 << 5), so every point counts as solid for
        // findTarget.
        int[] solid = new int[4096];
        java.util.Arrays.fill(solid, -1);
        java.lang.reflect.Field mask = GameScreen.class.getDeclaredField("hitMask");
        mask.setAccessible(true);
        mask.set(GameApp.mainScreen, new com.dorbeno.j2me.lib.util.BitVector(solid.length << 5, solid)); // the placeholder mask is empty
        int sx = -1, sy = 0;
        // Scans the 240x320 screen in 2-pixel steps for a point where findTarget returns 1 on a
        // prop whose first coordinate is more than 5 << 16 from zero; findTarget fills hitSlot and
        // hitIndex.
        for (int y = 0; y < 320 && sx == -1; y += 2) {
            for (int x = 0; x < 240 && sx == -1; x += 2) {
                if (GameApp.mainScreen.findTarget(x, y) == 1 && Math.abs(props[GameScreen.hitSlot][GameScreen.hitIndex][0]) > 5 << 16) {
                    sx = x;
                    sy = y;
                }
            }
        }
        assertTrue("a prop off the centre", sx != -1);
        int[] prop = props[GameScreen.hitSlot][GameScreen.hitIndex];
        int near = -1, far = -1;
        // Takes the first two animals not of types 5, 7 or 8 and not in mode 1, the fallen mode
        // seen above.
        for (int i = 0; i < level.animalCount; i++) {
            int type = level.animalType[i];
            if (type != 5 && type != 7 && type != 8 && mode[i] != 1) {
                if (near == -1) {
                    near = i;
                } else if (far == -1) {
                    far = i;
                }
            }
        }
        // Both go on the prop's row; near sits at the prop's x, and far at x 0, more than 5 << 16
        // away.
        level.animalPos[near][0] = prop[0];
        level.animalPos[near][1] = level.animalPos[far][1] = prop[1];
        level.animalPos[far][0] = 0;
        mode[near] = mode[far] = 2;
        level.tryShot(sx, sy);
        assertEquals("a miss", 1, GameScreen.hitResult);
        assertTrue("the near one is startled", mode[near] != 2);
        assertEquals("the far one stays", 2, mode[far]);
    }
}
