/*
 * Walks the help and about screens from the main menu. Item 3 opens the help menu, whose items 1
 * and 2 open the controls and rules panels, and back returns one level each time. About is main
 * menu item 4. The controls and about panels must both hold text.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void controlsHowToPlayAndAbout() {
        Play play = new Play().mainMenu();
        Navigator help = MainScreen.helpMenu;
        play.pick(MainScreen.mainMenu, 3, "help", () -> GameEngine.currentScreen == help && GameEngine.state == 1);
        // The panels are private fields of the main screen, read by reflection so that each wait
        // can compare the current screen by identity.
        ScrollScreen controls = (ScrollScreen) Play.field(MainScreen.instance, "controlsPanel");
        play.pick(help, 1, "controls", () -> GameEngine.currentScreen == controls);
        assertTrue("the controls text", controls.flow.items.size() > 0);
        play.until("help", Play.BACK, () -> GameEngine.currentScreen == help && GameEngine.state == 1);
        play.pick(help, 2, "how to play", () -> GameEngine.currentScreen == Play.field(MainScreen.instance, "rulesPanel"));
        play.until("help", Play.BACK, () -> GameEngine.currentScreen == help && GameEngine.state == 1);
        play.until("main menu", Play.BACK, () -> GameEngine.currentScreen == MainScreen.mainMenu && GameEngine.state == 1);
        ScrollScreen about = (ScrollScreen) Play.field(MainScreen.instance, "aboutPanel");
        play.pick(MainScreen.mainMenu, 4, "about", () -> GameEngine.currentScreen == about);
        assertTrue("the about text", about.flow.items.size() > 0);
    }
}
