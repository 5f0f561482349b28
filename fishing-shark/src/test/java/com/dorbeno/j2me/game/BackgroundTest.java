package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The play screen pans its lake's near and far layers (wider than the screen) with the camera:
 * they are drawn across the screen, not thousands of pixels off it (the placeholder art is blank,
 * so the drawn images are recorded).
 */
public class BackgroundTest {
    @Test
    public void theLakeIsDrawnOnScreen() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.FIRE, "ready to cast", () -> GameScreen.gameState.state == 1);
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("backgroundImages");
        f.setAccessible(true);
        Image[] layers = (Image[]) f.get(GameApp.gameScreen);
        for (int k = 2; k <= 3; k++) {
            Image layer = layers[k];
            boolean drawn = false;
            String at = "";
            for (int i = 0; i < 5 && !drawn; i++) {
                Recorder g = new Recorder();
                GameApp.gameScreen.paint(g);
                for (Recorder.Region r : g.images)
                    if (r.image == layer) {
                        at += " " + r.x;
                        drawn |= r.x <= 0 && r.x + r.w >= 240;
                    }
            }
            assertTrue("layer " + k + " across the screen, drawn at" + at, drawn);
        }
    }
}
