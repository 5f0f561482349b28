/*
 * Walks the help entries on the main menu's fifth item: how to play, then rules, then back out. It
 * then opens credits from the sixth item. Each page must show text before the test moves on.
 */
package streetball;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.MenuScreen;
import unnamed.ScreenManager;

/** Help (how to play, rules) and credits pages, each filled with its text, and back again. */
public class HelpTest {

    /**
     * A page counts as filled when its menu panel holds more than three children.
     */
    private static boolean pageWithText() {
        return ScreenManager.currentScreen2 instanceof MenuScreen
                && ((MenuScreen) ScreenManager.currentScreen2).menuPanel.children.size() > 3;
    }

    @Test
    public void showsHelpRulesAndCredits() {
        Emulator e = Play.toMainMenu();
        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 4);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == FrontEnd.scoreMenu);
        Play.until(e, Play.FIRE, HelpTest::pageWithText); // how to play
        MenuScreen howTo = (MenuScreen) ScreenManager.currentScreen2;
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 == FrontEnd.scoreMenu);
        Play.until(e, Play.DOWN, () -> FrontEnd.scoreMenu.selectedIndex == 2);
        // The rules page must be a different screen object from the how-to page.
        Play.until(e, Play.FIRE, () -> pageWithText() && ScreenManager.currentScreen2 != howTo); // rules
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 == FrontEnd.scoreMenu);
        // Two back presses are needed: one from the page to the help menu, one to the main menu.
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 == FrontEnd.mainMenu);
        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 5);
        Play.until(e, Play.FIRE, HelpTest::pageWithText); // credits
    }
}
