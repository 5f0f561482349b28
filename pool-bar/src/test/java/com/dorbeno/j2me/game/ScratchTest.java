package com.dorbeno.j2me.game;

import com.dorbeno.j2me.test.Emulator;
import org.junit.Test;

public class ScratchTest {
    @Test
    public void t() throws Exception {
        Emulator emu = Play.multiplayerBreak();
        Play.until(emu, Play.FIRE, () -> Match.phase == 1);
        for (int k = 0; k < 40; k++) {
            Emulator.sleep(1000);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Match.ballCount; i++) sb.append(i).append(':').append((Match.activeMask>>i&1)).append('(').append(Match.ballPos[i][0]>>12).append(',').append(Match.ballPos[i][1]>>12).append(") ");
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField("lastRank"); f.setAccessible(true);
            System.out.println("phase " + Match.phase + " rank " + f.get(null) + " " + sb);
            emu.press(-3, 150 + 100 * (k % 3));
        }
    }
}
