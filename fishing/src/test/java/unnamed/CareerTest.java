package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Career: welcome, competition and day intros, a timed day on the lake, the result with prize
 * money, the shop, the next day; no catch is game over; the career is saved and loads again.
 */
public class CareerTest {
    @Test
    public void daysPrizeMoneyGameOverAndSave() throws Exception {
        FishingDriver d = new FishingDriver();
        GameSequence career = GameSettings.instance.courseScreen;
        PlayScreen map = GameSettings.instance.playScreen;
        d.play("continueItem", career);
        assertEquals(1, GameSettings.gameMode);
        d.confirmUntil(map);
        assertEquals(0, GameSequence.round);
        assertEquals(0, GameSequence.day);
        assertTrue("three minutes", GameLogic.timeLeft > 170000 && GameLogic.timeLeft <= 180000);

        FishingGame.slotHistory[0][0] = 12 << 4; // a 12 lb catch (a test shortcut for landing it)
        d.timeUp();
        assertSame(career, ScreenStack.currentContainer);
        assertEquals(3, FishingDriver.field(GameSequence.class, "state")); // the day's result
        d.press(FishingDriver.SOFT_LEFT, 1200);
        assertEquals(1, GameSequence.day);
        assertTrue("prize money", GameSequence.totalMoney > 0);
        assertNotNull("saved", Emulator.records("career"));

        d.confirmUntil(GameSettings.instance.shopScreen); // the prize takes the player to the shop
        d.press(FishingDriver.SOFT_LEFT, 1200);          // welcome message
        d.press(FishingDriver.SOFT_RIGHT, 600);          // leave
        d.press(FishingDriver.SOFT_LEFT, 2500);          // yes, then the tip
        d.confirmUntil(map);
        d.timeUp();                                          // day two without a fish
        d.press(FishingDriver.SOFT_LEFT, 1200);
        assertEquals(7, FishingDriver.field(GameSequence.class, "state")); // game over
        assertTrue(!GameSequence.isInGame());

        // the saved career (day 1, its money) is what Continue loads
        int money = GameSequence.totalMoney;
        GameSequence.day = 0;
        GameSequence.totalMoney = 0;
        com.dorbeno.j2me.game.GameApp.loadCareer();
        assertEquals(1, GameSequence.day);
        assertEquals(money, GameSequence.totalMoney);
    }
}
