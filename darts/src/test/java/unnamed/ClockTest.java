package unnamed;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The match's clock (DartsGameScreen.clock, 16.16 s) keeps real time and the accuracy ring can be
 *  timed (the loop ran thousands of frames a second: the ring turned every few ms). */
public class ClockTest {

    @Test
    public void playKeepsRealTime() {
        Play play = new Play();
        play.chooseMode(1, 0);
        play.pickCharacters(1);
        assertTrue("aim", play.emulator.waitFor(30000, () -> DartboardPlayer.phase == 1 && DartboardPlayer.playerIndex == 0));
        int before = DartsGameScreen.clock;
        long start = System.currentTimeMillis();
        Emulator.sleep(5000);
        double played = (DartsGameScreen.clock - before) / 65536.0, real = (System.currentTimeMillis() - start) / 1000.0;
        assertTrue("clock " + played + " s in " + real + " s", played > real * 0.8 && played < real * 1.2);
        // the ring shrinks and grows a few pixels a frame: some 14 turns in 3 s
        play.until(() -> DartboardPlayer.aimState == 1, Play.FIRE);
        DartboardPlayer player = GameApp.progress.playerA;
        int turns = 0, direction = player.powerDirection;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Emulator.sleep(1)) {
            turns += player.powerDirection != direction ? 1 : 0;
            direction = player.powerDirection;
        }
        assertTrue("ring turns in 3 s: " + turns, turns > 0 && turns <= 30);
    }
}
