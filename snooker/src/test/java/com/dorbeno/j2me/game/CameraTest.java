package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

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

    /** The camera the table was last drawn from (its index in the camera table). */
    static int drawnCamera() {
        Object drawn = field("savedMatrix");
        Object[] cameras = (Object[]) ((Object[]) field("ballQuads"))[(Integer) field("cameraRoll")];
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
        assertTrue("the overview (ball in hand)", emu.waitFor(20000, () -> drawnCamera() == 0));
        int zoom = (Integer) field("zoomFactor");
        emu.press(LEFT, 700);
        emu.press(RIGHT, 700);
        assertEquals("scrolling the overview keeps the zoom", zoom, field("zoomFactor"));
        assertTrue("down: a camera", Play.until(emu, Play.DOWN, () -> drawnCamera() > 0));
        int camera = drawnCamera();
        assertTrue("right: another camera", Play.until(emu, RIGHT, () -> drawnCamera() > 0 && drawnCamera() != camera));
        assertEquals("still in the camera menu", GameLogic.stateView, GameScreen.game.currentState);
    }
}
