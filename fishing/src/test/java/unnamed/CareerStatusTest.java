package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A fish landed on a career day shows the day's total in the status line that runs along the
 * top of the play screen; it is not filed in the score tables (the weigh-in files records).
 */
public class CareerStatusTest {
    @Test
    public void aCareerCatchShowsTheDaysTotal() {
        FishingDriver d = new FishingDriver();
        d.play("continueItem", GameSettings.instance.courseScreen);
        assertEquals(1, GameSettings.gameMode);
        d.confirmUntil(GameSettings.instance.playScreen);
        d.fishAtSpot(2); // a spot in the first location, the one open in the first competition
        String records = records();
        d.keys(FishingDriver.FIRE, FishingDriver.FIRE);
        d.hold(FishingDriver.DOWN, 900);
        assertTrue("cast", d.emu.waitFor(10000, () -> GameLogic.stateMachine.state == 5));

        FishingGame game = GameLogic.stateMachine;
        int f = 0; // the lightest fish, one the first day's line holds
        for (int k = 1; k < game.fishCount; k++)
            if (game.fishWeights[k] < game.fishWeights[f])
                f = k;
        for (int i = 0; i < 200 && game.hookedIndex == -1; i++) { // it swims up to the lure (test shortcut)
            game.fishPositions[f][0] = GameLogic.lureTarget[0];
            game.fishPositions[f][1] = GameLogic.lureTarget[1] - 98304; // 1.5 short of it
            game.fishAngles[f] = 0x400000;                            // facing it
            game.fishVelocities[f][0] = 0;
            game.fishVelocities[f][1] = 32768;
            game.fishCooldown[f] = 0;
            Emulator.sleep(50);
        }
        assertTrue("a bite", game.hookedIndex != -1);
        assertTrue("the fish takes the lure", d.emu.waitFor(15000, () -> game.isReeling()));
        d.keys(FishingDriver.DOWN); // strike
        assertEquals(6, game.state);
        int[] arrows = { FishingDriver.DOWN, FishingDriver.RIGHT, FishingDriver.LEFT };
        for (int i = 0; i < 300 && game.state == 6; i++) {
            if (game.lineTension > 0x8000) {
                d.emu.press(arrows[game.swimMode], 100); // ease off: tap the shown arrow
            } else {
                d.hold(FishingDriver.FIRE, 250); // reel
            }
        }
        d.emu.waitFor(8000, () -> game.state == 8);
        assertEquals("landed", 8, game.state);

        int total = FishingGame.sum(FishingGame.slotHistory[0]);
        assertTrue("the day's catch", total > 0);
        String pounds = total / 16 + " " + MultiLingual.get(194);
        assertTrue("status line shows the day's total", d.emu.waitFor(3000, () -> info().indexOf(pounds) >= 0));
        assertEquals("no record filed", records, records());
    }

    private static String info() {
        return (String) FishingDriver.field(GameLogic.class, "infoText");
    }

    /** The score tables' rows. */
    private static String records() {
        StringBuffer rows = new StringBuffer();
        for (int mode = 0; mode < 3; mode++)
            for (int i = 0; i < GameApp.hiScoreTable.getCount(mode); i++)
                rows.append(GameApp.hiScoreTable.getName(mode, i)).append('=').append(GameApp.hiScoreTable.getScore(mode, i)).append(' ');
        return rows.toString();
    }
}
