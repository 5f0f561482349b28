package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import org.junit.Test;

/** The frame: aim (the cue drawn in lines and fills as 037's sequence means), spin, power, the shot runs to rest, and a shot that hits no ball is a foul. */
public class FrameTest {

    @Test
    public void aShotRunsToRestAndAMissIsAFoul() throws Exception {
        Play.toMainMenu(Play.FIRE);
        Play.choose(0);
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu")));
        Play.choose(5);
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "difficultyMenu")));
        Play.choose(1);
        assertTrue("playing", Play.emu.waitFor(20000, () -> GameApp.state == 2));
        for (int i = 0; i < 10 && PoolGameScreen.gameLogic.state != 2; i++) {
            Play.keys(Play.FIRE);
        }
        assertEquals("aiming", 2, PoolGameScreen.gameLogic.state);
        // the cue as 037's sequence draws it: its tip (3092271) a near-clipped line strip, its shaft (13744285) filled triangles
        Recorder r = new Recorder();
        com.dorbeno.j2me.lib.gfx.BaseScreen.currentScreen.paintInternal(r);
        assertTrue("tip in lines " + r.shapes, r.shapes.contains("line 3092271") && !r.shapes.contains("triangle 3092271"));
        assertTrue("shaft filled " + r.shapes, r.shapes.contains("triangle 13744285") && !r.shapes.contains("line 13744285"));
        // aim away from every ball: from the D down to the bottom cushion (half a turn)
        java.lang.reflect.Field aim = PoolGameScreen.class.getDeclaredField("aimAngle");
        aim.setAccessible(true);
        aim.setInt(null, 32768);
        Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
        assertEquals("the shot runs", 5, PoolGameScreen.gameLogic.state);
        int shooter = PoolTable.currentPlayer;
        int before = PoolTable.playerScores[1 - shooter];
        assertTrue("the balls come to rest", Play.emu.waitFor(30000, () -> PoolGameScreen.gameLogic.state != 5));
        assertEquals("no ball hit", 0, ((Integer) Play.field(PoolTable.class, "firstBallHit")).intValue());
        assertTrue("foul points to the other player", PoolTable.playerScores[1 - shooter] >= before + 4);
    }
}
