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
import unnamed.ScreenManager;

/** Operator-Mode 3 with a message and no link (and no logo): the intro paints the message page. */
public class MoreGamesMessageTest {
    /** The top-left pixel of a frame painted over a black image. */
    static int cornerPainted(Emulator e) {
        Image image = Image.createImage(e.width, e.height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, e.width, e.height);
        e.display().paint(g);
        int[] corner = new int[1];
        image.getRGB(corner, 0, 1, 0, 0, 1, 1);
        return corner[0] & 0xffffff;
    }

    @Test
    public void messageWithoutALinkIsPainted() {
        Emulator e = Emulator.start(GameApp.class.getName(), 220, 176, "--propertiesjad", "src/test/resources/moregames-message.jad");
        assertTrue(e.waitFor(10000, () -> Application.loaded && ScreenManager.currentScreen2 == ScreenManager.dialog));
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 != ScreenManager.dialog); // no sound
        assertEquals(3, FrontEnd.operatorMode);
        assertTrue("the operator page", e.waitFor(90000, () -> GameApp.frontEnd.introStage == 3));
        // Painted over black: the message page clears the screen to white before its text.
        assertTrue("the message page", e.waitFor(5000, () -> cornerPainted(e) == 0xffffff));
    }
}
