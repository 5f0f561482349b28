package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The camera menu (left soft key while aiming): left/right on the overview scroll it and leave the
 * cameras' zoom alone; down goes to the cameras and left/right change the camera the table is
 * drawn from.
 */
public class CameraTest {
    static final int LEFT = -3, RIGHT = -4;

    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(String name, Object value) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The background art is blank: the test gives the table a background of its own, its left half LEFT_BG, its right half RIGHT_BG. */
    static final int LEFT_BG = 0x3366CC, RIGHT_BG = 0xCC9933;

    static void paintBackground(Emulator emu) {
        Image bg = Image.createImage(emu.width, emu.height);
        Graphics g = bg.getGraphics();
        g.setColor(LEFT_BG);
        g.fillRect(0, 0, emu.width / 2, emu.height);
        g.setColor(RIGHT_BG);
        g.fillRect(emu.width / 2, 0, emu.width - emu.width / 2, emu.height);
        setField("bgImage", bg);
    }

    /** How many pixels of the colour the screen's middle row shows, in its left or right half. */
    static int middleRow(Emulator emu, int colour, boolean leftHalf) {
        int[] screen = Play.screen(emu);
        int y = emu.height / 2, n = 0;
        for (int x = leftHalf ? 0 : emu.width / 2; x < (leftHalf ? emu.width / 2 : emu.width); x++) {
            n += (screen[y * emu.width + x] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }

    /** Whether the screen's middle row shows a camera menu arrow's red (either flash colour) at x. */
    static boolean arrowAt(Emulator emu, int x) {
        int pixel = Play.screen(emu)[emu.height / 2 * emu.width + x];
        return (pixel >> 16 & 0xff) > 0xb0 && (pixel >> 8 & 0xff) < 0x20 && (pixel & 0xff) < 0x40;
    }

    static int backgroundShown(Emulator emu) {
        return middleRow(emu, LEFT_BG, true) + middleRow(emu, RIGHT_BG, false) + middleRow(emu, LEFT_BG, false)
                + middleRow(emu, RIGHT_BG, true);
    }

    /** The camera the table was last drawn from (its index in the camera table). */
    static int drawnCamera() {
        Object drawn = field("savedMatrix");
        Object[] cameras = (Object[]) ((Object[]) field("ballQuads"))[(Integer) field("cameraTier")];
        for (int i = 0; i < cameras.length; i++) {
            if (cameras[i] == drawn) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theCameraMenuChangesTheCamera() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("aiming", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim));
        assertTrue("camera menu", Play.until(emu, Play.YES, () -> GameScreen.game.currentState == GameLogic.stateView));
        assertTrue("the side arrows are drawn", emu.waitFor(20000, () -> arrowAt(emu, 12) && arrowAt(emu, emu.width - 13)));
        assertTrue("the overview (ball in hand)", emu.waitFor(20000, () -> drawnCamera() == 0));
        paintBackground(emu);
        assertTrue("the overview is drawn on its background", emu.waitFor(10000, () -> backgroundShown(emu) > emu.width / 2));
        int zoom = (Integer) field("zoomFactor");
        emu.press(LEFT, 700);
        emu.press(RIGHT, 700);
        assertEquals("scrolling the overview keeps the zoom", zoom, field("zoomFactor"));
        assertTrue("down: a camera", Play.until(emu, Play.DOWN, () -> drawnCamera() > 0));
        int camera = drawnCamera();
        paintBackground(emu);
        assertTrue("a camera is drawn on its background", emu.waitFor(10000, () -> backgroundShown(emu) > emu.width / 2));
        assertTrue("right: another camera", Play.until(emu, RIGHT, () -> drawnCamera() > 0 && drawnCamera() != camera));
        assertEquals("still in the camera menu", GameLogic.stateView, GameScreen.game.currentState);
        assertTrue("camera 8", Play.until(emu, RIGHT, () -> drawnCamera() == 8));
        int[][] camera8 = (int[][]) field("savedMatrix");
        assertTrue("camera 8 has axes", camera8[0][0] != 0 || camera8[0][1] != 0 || camera8[0][2] != 0);
        assertTrue("camera 4", Play.until(emu, LEFT, () -> drawnCamera() == 4));
        assertTrue("camera 8 is not camera 4", !java.util.Arrays.deepEquals(camera8, (int[][]) field("savedMatrix")));
    }
}
