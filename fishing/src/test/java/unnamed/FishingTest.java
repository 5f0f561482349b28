package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Fishing: cast, a fish takes the lure, strike, fight it with the reel and land it. */
public class FishingTest {
    @Test
    public void castHookFightAndLand() {
        FishingDriver d = new FishingDriver();
        d.play("newGameItem", GameSettings.instance.playScreen);
        d.fishAtSpot(0);
        d.keys(FishingDriver.FIRE, FishingDriver.FIRE);
        d.hold(FishingDriver.DOWN, 900);
        assertTrue(d.emu.waitFor(4000, () -> GameLogic.stateMachine.state == 5));

        FishingGame game = GameLogic.stateMachine;
        for (int i = 0; i < 40 && game.hookedIndex == -1; i++) {
            for (int f = 0; f < game.fishCount; f++) { // the fish swim up to the lure (test shortcut)
                game.fishPositions[f][0] = GameLogic.lureTarget[0];
                game.fishPositions[f][1] = GameLogic.lureTarget[1] - 98304; // 1.5 short of it
                game.fishAngles[f] = 0x400000;                            // facing it
                game.fishVelocities[f][0] = 0;
                game.fishVelocities[f][1] = 32768;
                game.fishCooldown[f] = 0;
            }
            Emulator.sleep(50);
        }
        assertTrue("a bite", game.hookedIndex != -1);
        assertTrue("the fish takes the lure", d.emu.waitFor(15000, () -> game.isReeling()));
        d.keys(FishingDriver.DOWN); // strike
        assertEquals(6, game.state); // the fight: tension and energy gauges
        for (long end = System.currentTimeMillis() + 180000; game.state == 6 && System.currentTimeMillis() < end; ) {
            // reel; a tight line is eased with the arrow key the fish asks for (waiting does not ease it)
            d.hold(game.lineTension < 40000 ? FishingDriver.FIRE : new int[] {FishingDriver.DOWN, FishingDriver.RIGHT, FishingDriver.LEFT}[game.swimMode], 300);
        }
        assertTrue("landed", d.emu.waitFor(8000, () -> game.state == 8));
        assertTrue(GameLogic.roundCatch > 0);
    }
}
