/*
 * Walks the front end as a player would and reads layout contents by reflection. The options
 * menu's two high-score tables are checked for their first name, and each help page is checked for
 * its opening title text. The cheat menu then switches language, and the cheat and pause menus are
 * checked for second-language texts. Finally it stores the tables, inserts a score and runs the
 * pause and start lifecycle calls.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;

import org.junit.Test;

/** Two high-score tables, the help pages and the language choice, as a player reaches them. */
public class MenusTest {

    /**
     * Joins the text of every line image in list order with no separator, so startsWith can check
     * opening words that span several lines.
     */
    private static String words(TextLayout text) {
        String s = "";
        for (int i = 0; i < text.controlList.size(); i++) {
            s += ((TextImage) text.controlList.elementAt(i)).text;
        }
        return s;
    }

    @Test
    public void highScoresHelpAndLanguage() throws Exception {
        Play.toMainMenu(Play.FIRE);
        Play.choose(1);
        assertTrue("options", Play.at(MainMenuScreen.optionsMenu));
        Play.choose(1);
        ScreenLayout results = (ScreenLayout) Play.field(MainMenuScreen.class, "resultsLayout");
        // Tables 0 and 1 are items 1 and 2 of the table menu, and one back press returns to that
        // menu.
        for (int table = 0; table < 2; table++) {
            assertTrue("table menu", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "cupMenu")));
            Play.choose(table + 1);
            assertTrue("table " + table, Play.at(results));
            String names = words((TextLayout) Play.field(MainMenuScreen.class, "resultsNames"));
            assertTrue(names, names.startsWith("LYNCH"));
            Play.keys(Play.BACK);
        }
        Play.keys(Play.BACK, Play.BACK);
        assertTrue(Play.at(MainMenuScreen.mainMenu));
        Play.choose(3);
        TextScrollLayout[] pages = { (TextScrollLayout) Play.field(MainMenuScreen.class, "instructionsText"),
                (TextScrollLayout) Play.field(MainMenuScreen.class, "strategyText"),
                (TextScrollLayout) Play.field(MainMenuScreen.class, "cheatInfoText") };
        // Title text numbers of the instructions, strategy and cheat-info pages, in the same order
        // as help-menu items 1 to 3.
        int[] titles = { 52, 58, 48 };
        for (int i = 0; i < pages.length; i++) {
            assertTrue("help menu", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "helpMenu")));
            Play.choose(i + 1);
            assertTrue("page " + i, Play.at(pages[i]));
            TextLayout text = pages[i].textLayout;
            // A page's lines may be filled only after it is shown, so the test waits up to two
            // seconds for at least one.
            Play.emu.waitFor(2000, () -> text.controlList.size() > 0);
            String page = words(text);
            assertTrue(i + ": " + page, page.startsWith("EN " + titles[i]));
            Play.keys(Play.BACK);
        }
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "helpMenu")));
        Play.keys(Play.BACK);
        assertTrue(Play.at(MainMenuScreen.mainMenu));
        Play.choose(2);
        assertTrue(Play.at(MainMenuScreen.cheatMenu));
        Play.choose(4);
        assertTrue("languages", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "playerMenu")));
        Play.choose(2);
        assertEquals("second language", 1, MultiLingual.lang);
        assertTrue(Play.at(MainMenuScreen.cheatMenu));
        assertEquals("DE 45", ((TextImage) ((com.dorbeno.j2me.lib.gui.control.GuiControl)
                MainMenuScreen.cheatMenu.controlList.elementAt(4)).controlImage).text);
        // the play screen's pause menu follows the language, and its sound item is the cheat menu's
        com.dorbeno.j2me.lib.gui.control.GuiControl quit = (com.dorbeno.j2me.lib.gui.control.GuiControl) Play.field(PoolGameScreen.class, "quitItem");
        assertEquals("DE 149", ((TextImage) quit.controlImage).text);
        assertTrue(((com.dorbeno.j2me.lib.gui.control.GuiControl) Play.field(PoolGameScreen.class, "menuItem")).controlImage
                == MainMenuScreen.soundButton.controlImage);
        // a new score (the tables stored before it), then the phone pauses and resumes the game: the score stays
        GameApp.saveAll();
        GameApp.hiscores.insert(0, 999999, "NEW");
        GameApp app = (GameApp) com.dorbeno.j2me.lib.sys.Application.instance;
        app.pauseApp();
        app.startApp();
        assertEquals("NEW", GameApp.hiscores.getName(0, 0));
    }
}
