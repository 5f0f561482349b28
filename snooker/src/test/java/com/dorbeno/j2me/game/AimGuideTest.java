package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gfx.Software3D;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * While aiming, the cue is drawn as 037's sequence means (lines where it draws lines, fills where it
 * fills), and the guide draws a ghost ball (a circle in the cue ball's guide colour) where the
 * shot prediction puts the cue ball at contact (GameScreen.cueGhostPos), and leaves the guide
 * lengths of the difficulties alone.
 */
public class AimGuideTest {
    static final int GUIDE = 14939352; // the cue ball's guide colour (lightColor(0))

    /** Screen pixel (x, y) of a table point at ball height, as the last paint projected it. */
    static int[] project(int x, int y) {
        int[] out = new int[4];
        Software3D.project(out, new int[] {x, y, Geometry.cBallRadius});
        return new int[] {out[0] >> 16, out[1] >> 16};
    }

    /** Whether the guide colour rings the ghost ball's place: found in at least three quarters around it. */
    static boolean ghostBallDrawn(Emulator emu) {
        int[] screen = Play.screen(emu);
        int gx = GameScreen.cueGhostPos[0], gy = GameScreen.cueGhostPos[1];
        int[] c = project(gx, gy), e = project(gx + Geometry.cBallRadius, gy);
        int r = Math.max(2, Math.abs(e[0] - c[0]));
        int quarters = 0;
        for (int q = 0; q < 4; q++) {
            boolean found = false;
            for (int dy = -2 * r - 2; dy <= 2 * r + 2 && !found; dy++) {
                for (int dx = -2 * r - 2; dx <= 2 * r + 2 && !found; dx++) {
                    int x = c[0] + dx, y = c[1] + dy;
                    if ((dx >= 0) != (q % 2 == 0) || (dy >= 0) != (q < 2) || x < 0 || y < 0 || x >= emu.width || y >= emu.height) {
                        continue;
                    }
                    found = (screen[y * emu.width + x] & 0xffffff) == GUIDE;
                }
            }
            quarters += found ? 1 : 0;
        }
        return quarters >= 3;
    }

    @Test
    public void theGhostBallIsDrawnWhereThePredictionPutsIt() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("aiming", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim));
        // the cue as 037's sequence draws it: its tip (3092271) a near-clipped line strip, its shaft (13744285) filled triangles
        Recorder r = new Recorder();
        Play.serially(emu, () -> GameApp.gameScreen.paint(r));
        assertTrue("tip in lines " + r.shapes, r.shapes.contains("line 3092271") && !r.shapes.contains("triangle 3092271"));
        assertTrue("shaft filled " + r.shapes, r.shapes.contains("triangle 13744285") && !r.shapes.contains("line 13744285"));
        assertTrue("predicted", emu.waitFor(20000, () -> GameScreen.predictedStroke));
        assertTrue("the ghost ball is drawn at the predicted contact", emu.waitFor(20000, () -> ghostBallDrawn(emu)));
        // drawing the guide leaves the guide lengths of the difficulties as they were
        assertArrayEquals(new int[] {3276800, 2752512, 2752512, 1179648}, GameScreen.cCueBallLineDist);
        assertArrayEquals(new int[] {3276800, 2752512, 2752512, 2359296}, GameScreen.cHitBallLineDist);
    }
}
