package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A quick game's play screen draws its score in the middle of the line below the ticker (centred
 * text; the placeholder font is blank, so the drawn glyphs are recorded).
 */
public class CentredTextTest {
    @Test
    public void theQuickGameScoreIsCentred() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        Image font = ScreenStack.fontSmall.imgCharacters.getImage(0);
        int line = ScreenStack.fontSmall.getFontHeight();
        int centred = 0;
        for (int i = 0; i < 5 && centred < 6; i++) {
            Recorder g = new Recorder();
            GameApp.gameScreen.paint(g);
            centred = 0;
            for (Recorder.Region r : g.regions) // "000000" about the middle of 240
                if (r.image == font && r.x > 80 && r.x < 160 && r.y > line && r.y < line + 10)
                    centred++;
        }
        assertTrue("the score in the middle (" + centred + " glyphs)", centred >= 6);
    }
}
