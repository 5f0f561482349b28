package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tackle shop: reached with prize money in the career; an item is bought, then sold back. */
public class ShopTest {
    @Test
    public void buyARodThenSellIt() {
        FishingDriver d = new FishingDriver();
        ShopScreen shop = GameSettings.instance.shopScreen;
        d.play("continueItem", GameSettings.instance.courseScreen);
        d.confirmUntil(GameSettings.instance.playScreen);
        FishingGame.slotHistory[0][0] = 12 << 4; // a catch (test shortcut)
        d.timeUp();
        d.confirmUntil(shop);
        d.press(FishingDriver.SOFT_LEFT, 1500); // the shopkeeper's welcome
        assertEquals(2, FishingDriver.field(shop, "state"));

        assertTrue(ShopScreen.isBought(0, 0));     // the starting rod
        assertFalse(ShopScreen.isBought(0, 1));
        GameSequence.totalMoney = 1000;             // enough for the next rod (test shortcut)
        d.keys(FishingDriver.DOWN, FishingDriver.RIGHT); // into the rods, the second one
        d.press(FishingDriver.SOFT_LEFT, 600);  // what it is and what it costs
        d.press(FishingDriver.SOFT_LEFT, 600);  // buy
        assertTrue(ShopScreen.isBought(0, 1));
        assertEquals(1000 - 240, GameSequence.totalMoney);

        // up to the rods, up to buy/sell, right: sell; down to the rods, down to the first rod
        d.keys(FishingDriver.UP, FishingDriver.UP, FishingDriver.RIGHT, FishingDriver.DOWN, FishingDriver.DOWN);
        assertEquals(2, FishingDriver.field(shop, "mode"));
        d.press(FishingDriver.SOFT_LEFT, 600);  // sell it?
        d.press(FishingDriver.SOFT_LEFT, 600);  // yes: two thirds of 166 back
        assertFalse(ShopScreen.isBought(0, 0));
        assertEquals(1000 - 240 + 110, GameSequence.totalMoney);
        d.keys(FishingDriver.RIGHT);                // the last rod one owns is not sold
        d.press(FishingDriver.SOFT_LEFT, 600);
        d.press(FishingDriver.SOFT_LEFT, 600);
        assertTrue(ShopScreen.isBought(0, 1));
        assertEquals(1000 - 240 + 110, GameSequence.totalMoney);
        d.confirmUntil(GameSettings.instance.playScreen); // leave the shop: the day on the lake
        assertEquals("fishing with the rod owned", 1, GameLogic.hookStrengthFor());
    }
}
