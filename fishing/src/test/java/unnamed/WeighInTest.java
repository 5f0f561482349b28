package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/**
 * After the third day the final weigh-in puts the player's tank against the computer anglers;
 * the place's prize is paid and the next competition opens the next location on the lake map.
 */
public class WeighInTest {
    @Test
    public void finalWeighInRanksThePlayer() {
        FishingDriver d = new FishingDriver();
        GameSequence career = GameSettings.instance.courseScreen;
        d.play("continueItem", career);
        boolean[] locked = (boolean[]) FishingDriver.field(PlayScreen.class, "zoneActive");
        for (int day = 0; day < 3; day++) {
            d.confirmUntil(GameSettings.instance.playScreen);
            assertTrue("first competition: the second location is locked", locked[1]);
            FishingGame.slotHistory[0][0] = 15 << 4; // the day's catch (test shortcut)
            d.timeUp();
        }
        int money = GameSequence.totalMoney; // with the last day's prize
        d.press(FishingDriver.SOFT_LEFT, 1500);
        assertTrue("weigh-in", d.emu.waitFor(1500, () -> ScreenStack.currentContainer instanceof WeighInScreen));
        for (int i = 0; i < 40 && ScreenStack.currentContainer instanceof WeighInScreen; i++) {
            d.keys(FishingDriver.FIRE);
        }
        assertTrue(d.at(career));
        assertEquals(6, FishingDriver.field(GameSequence.class, "state")); // the competition's ranking and prize
        assertEquals(1, GameSequence.round);
        int place = (Integer) FishingDriver.field(GameSequence.class, "currentPlace");
        assertTrue("the place prize paid", GameSequence.totalMoney - money >= GameSequence.prizeMoney[place]);
        assertEquals("only the place prize added, the day's prize not twice", GameSequence.prizeMoney[place], GameSequence.totalMoney - money);
        assertTrue("the second location opens", !locked[1] && locked[2]);
    }
}
