package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A career round's play screen draws its clock at the top left, a small margin in from the edge
 * and below the ticker line, and the reel at the bottom right (the placeholder art is blank, so
 * the drawn images are recorded).
 */
public class HudTest {
    @Test
    public void theClockAndTheReelAreDrawnInTheMargins() throws Exception {
        Driver d = new Driver();
        d.newCareerRound();
        d.until(Driver.FIRE, "ready to cast", () -> GameScreen.gameState.state == 1);
        Image font = ScreenStack.fontSmall.imgCharacters.getImage(0);
        int line = ScreenStack.fontSmall.getFontHeight();
        boolean drawn = false;
        for (int i = 0; i < 5 && !drawn; i++) {
            Recorder g = new Recorder();
            GameApp.gameScreen.paint(g);
            for (Recorder.Region r : g.regions)
                drawn |= r.image == font && r.x >= 1 && r.x < 10 && r.y > line && r.y < line + 10;
        }
        assertTrue("the clock at the top left", drawn);
        // the reel (its own sprite, turning with the reel) at the bottom right
        boolean reel = false;
        for (int i = 0; i < 5 && !reel; i++) {
            Recorder g = new Recorder();
            GameApp.gameScreen.paint(g);
            for (Recorder.Region r : g.regions)
                for (int f = 0; f < GameScreen.reelSprite.numFrames; f++)
                    reel |= BattleInfoTest.drawn(r, GameScreen.reelSprite, f) && r.x > 160 && r.y > 200;
        }
        assertTrue("the reel at the bottom right", reel);
    }
}
