/*
 * Enters the cheat code and unlocks all bling, then goes through quick play to the customizer.
 * There, DOWN moves between the four categories and LEFT or RIGHT cycles the item in the current
 * one. The choices are checked again after confirming, to show they persist once the customizer is
 * left.
 */
package streetball;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.CharacterSelectScreen;
import unnamed.LocationScreen;
import unnamed.ScreenManager;
import unnamed.VersusMenu;

/** Dress-up after the character pick: headgear, eyewear, tops and bling up to the unlocked count. */
public class DressUpTest {

    @Test
    public void choosesClothesUpToTheUnlockedBling() {
        Emulator e = Play.toMainMenu();
        Play.keys(e, '1', '3', '7', '9');
        // After the cheat code, UP raises blingUnlocked to 3, which sets the upper end of each
        // category's cycle.
        Play.until(e, Play.UP, () -> GameApp.blingUnlocked[0] == 3); // cheat: all bling
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof VersusMenu); // quick play
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == GameApp.customizerScreen);
        Play.until(e, Play.RIGHT, () -> GameApp.iCurrentHeadgear == 1);
        Play.until(e, Play.DOWN, () -> CharacterSelectScreen.selectedCategory == 1);
        Play.until(e, Play.RIGHT, () -> GameApp.iCurrentEyewear == 2);
        Play.until(e, Play.DOWN, () -> CharacterSelectScreen.selectedCategory == 2);
        // LEFT from the first top wraps to the highest unlocked index, 3.
        Play.until(e, Play.LEFT, () -> GameApp.iCurrentTop == 3); // wraps to the unlocked count
        Play.until(e, Play.DOWN, () -> CharacterSelectScreen.selectedCategory == 3);
        Play.until(e, Play.RIGHT, () -> GameApp.iCurrentBling == 3);
        // One step past the unlocked count returns bling to 0 (none).
        Play.until(e, Play.RIGHT, () -> GameApp.iCurrentBling == 0); // and past it back to none
        // The headgear choice is unchanged by edits to other categories.
        assertEquals(1, GameApp.iCurrentHeadgear);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof LocationScreen);
        assertEquals(2, GameApp.iCurrentEyewear);
        assertEquals(3, GameApp.iCurrentTop);
    }

}
