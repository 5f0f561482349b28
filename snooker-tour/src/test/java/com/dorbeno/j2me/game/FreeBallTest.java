package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** A foul that leaves the other player snookered gives a free ball, and the scoreboard's target
 * line says so (text 145) rather than naming the lowest colour. */
public class FreeBallTest {

    @Test
    public void theScoreboardShowsTheFreeBall() throws Exception {
        Play.toTwoPlayerFrame();
        // the placeholder texts all have one width: text 145 is made longer to tell the line apart
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        new DataOutputStream(text).writeUTF("FREE BALL FREE BALL FREE BALL FREE BALL");
        MultiLingual.textdata[145] = text.toByteArray();
        int width = ScreenStack.fontSmallTight.getTextWidth(MultiLingual.get(145));
        // a miss: from the D down to the bottom cushion (half a turn)
        java.lang.reflect.Field aim = PoolGameScreen.class.getDeclaredField("aimAngle");
        aim.setAccessible(true);
        aim.setInt(null, 32768);
        for (int i = 0; i < 5 && PoolGameScreen.gameLogic.state != 5; i++) {
            Play.keys(Play.FIRE);
        }
        assertEquals("the shot runs", 5, PoolGameScreen.gameLogic.state);
        int shooter = PoolTable.currentPlayer;
        assertTrue("the balls come to rest", Play.emu.waitFor(30000, () -> PoolGameScreen.gameLogic.state != 5));
        // the cue ball comes to rest against the pink, every red behind it: the other player is snookered
        PoolTable.ballPos[0][0] = PoolTable.ballPos[5][0];
        PoolTable.ballPos[0][1] = PoolTable.ballPos[5][1] - TrackGeometry.lineWidth - FixedPoint.stringToFP("0.1");
        for (int i = 0; i < 10 && PoolTable.currentPlayer == shooter; i++) {
            Play.keys(Play.FIRE); // the foul's messages
        }
        assertEquals("the turn passes", 1 - shooter, PoolTable.currentPlayer);
        assertTrue("snookered", PoolTable.canAim);
        assertTrue("a free ball", PoolTable.freeBall);
        assertTrue("the scoreboard says free ball", Play.emu.waitFor(10000, () -> {
            try {
                return ((Integer) Play.field(PoolGameScreen.class, "titleWidth")).intValue() == width;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
