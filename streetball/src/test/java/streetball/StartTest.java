package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GlyphSheet;
import unnamed.ScreenManager;
import unnamed.SoundManager;

/**
 * Start: the sound question, then the title, then the main menu. The sheets it draws: a cropped
 * frame (sheet flag 2) lays out at its original size and draws only its own region of the image.
 */
public class StartTest {

    @Test
    public void asksForSoundThenShowsTheTitleAndTheMainMenu() {
        Emulator e = Emulator.start(GameApp.class.getName(), 220, 176);
        assertTrue("sound question", e.waitFor(10000,
                () -> Application.loaded && ScreenManager.currentScreen2 == ScreenManager.dialog));
        assertTrue("yes/no keys", e.waitFor(500, () -> ScreenManager.softKeyLeft == 9 && ScreenManager.softKeyRight == 10));
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 != ScreenManager.dialog); // no sound
        assertTrue(!SoundManager.soundEnabled && !FrontEnd.inGame);
        assertTrue("title", e.waitFor(90000, () -> GameApp.frontEnd.introStage == 4 && FrontEnd.titleBlankImage != null));
        assertTrue("the splash shown, the logo let go", GameApp.frontEnd.splashImage != null && GameApp.frontEnd.logoImage == null);
        assertEquals(0, GameApp.applicationState);
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1 && ScreenManager.currentScreen2 == FrontEnd.mainMenu);
    }

    @Test
    public void aCroppedFrameLaysOutAtItsOriginalSizeAndDrawsItsOwnRegion() {
        GlyphSheet sheet = new GlyphSheet();
        sheet.init((byte) 2, 1, 1);
        sheet.images[0] = new Image() { // a 64x64 image of frames; drawing asks it only its size
            public int getWidth() { return 64; }
            public int getHeight() { return 64; }
        };
        sheet.setFrame(0, 8, 8, 10, 12, 3, 2, 16, 16); // a 10x12 cut at 8,8 of a 16x16 frame
        assertEquals("original width", 16, sheet.frameWidth(0));
        assertEquals("original height", 16, sheet.frameHeight(0));
        int[] drawn = new int[4];
        sheet.drawGlyph(new Graphics() {
            public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                drawn[0] = sx; drawn[1] = sy; drawn[2] = w; drawn[3] = h;
            }
        }, 0, 100, 100, new int[] {0, 0, 220, 176});
        assertEquals("the cut drawn, not its neighbours", "8,8 10x12", drawn[0] + "," + drawn[1] + " " + drawn[2] + "x" + drawn[3]);
    }
}
