package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The aim bar slides in while aiming from the overview (as far as the overview is scrolled from
 * its middle); the power bar's arrows (above and below it) light up (frame 1) while up or down is
 * held.
 */
public class PowerBarTest {
    /** Draws as the arrow it stands for and keeps the frame it was last drawn with. */
    static final class Arrow extends ImageSequence {
        final ImageSequence arrow;
        volatile int frame = -1;

        Arrow(ImageSequence arrow) {
            this.arrow = arrow;
        }

        public short getRectWidth(int f) {
            return arrow.getRectWidth(f);
        }

        public short getRectHeight(int f) {
            return arrow.getRectHeight(f);
        }

        public void drawImage(Graphics g, int f, int x, int y) {
            frame = f;
            arrow.drawImage(g, f, x, y);
        }
    }

    /** Paints the screen (retried until the condition holds) and tells whether the arrows showed the frames. */
    static boolean drawn(Emulator emu, Arrow up, Arrow down, int upFrame, int downFrame) {
        return emu.waitFor(20000, () -> {
            up.frame = down.frame = -1;
            Play.screen(emu);
            return up.frame == upFrame && down.frame == downFrame;
        });
    }

    @Test
    public void theAimBarSlidesInAndThePowerArrowsLight() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("aiming", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim));
        ClipRect aimBar = (ClipRect) CameraTest.field("footerRect");
        assertTrue("the aim bar slides in over the overview", emu.waitFor(20000, () -> {
            Play.screen(emu);
            return (Integer) CameraTest.field("lineCount") == 0 && aimBar.x0 > -BaseScreen.getScaledX(4);
        }));
        assertTrue("power", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.statePower));
        ImageSequence[] arrows = (ImageSequence[]) CameraTest.field("arrowSprites");
        Arrow up = new Arrow(arrows[0]), down = new Arrow(arrows[1]);
        arrows[0] = up;
        arrows[1] = down;
        assertTrue("no key held: both arrows dark", drawn(emu, up, down, 0, 0));
        emu.display().keyPressed(Play.UP);
        assertTrue("up held: the upper arrow lights", drawn(emu, up, down, 1, 0));
        emu.display().keyReleased(Play.UP);
        assertTrue("released: dark again", drawn(emu, up, down, 0, 0));
        emu.display().keyPressed(Play.DOWN);
        assertTrue("down held: the lower arrow lights", drawn(emu, up, down, 0, 1));
        emu.display().keyReleased(Play.DOWN);
    }
}
