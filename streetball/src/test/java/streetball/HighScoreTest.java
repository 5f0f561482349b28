package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.Panel;
import unnamed.ScreenManager;
import unnamed.TextLabel;
import unnamed.VersusMenu;

/** High scores from the main menu: pick a rapper, see the quick-play table, switch to the challenge table. */
public class HighScoreTest {

    /** The words of one of the table's columns (private in FrontEnd), without spaces. */
    private static String text(String column) throws Exception {
        Field box = FrontEnd.class.getDeclaredField(column);
        box.setAccessible(true);
        Panel panel = (Panel) box.get(null);
        Field f = TextLabel.class.getDeclaredField("text");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        for (Object child : panel.children.toArray()) {
            if (child instanceof TextLabel) {
                sb.append(f.get(child));
            }
        }
        return sb.toString().replaceAll("\\s", "");
    }

    @Test
    public void showsBothTablesOfTheChosenRapper() throws Exception {
        Emulator e = Play.toMainMenu();
        // the scores two won matches of the second rapper would have left
        GameApp.highscoreQuickplay.setEntry(1, 11, 4, "QUICKFOE");
        GameApp.highscoreChallenge.setEntry(1, 7, 2, "CHALLFOE");
        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 2);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof VersusMenu);
        Play.until(e, Play.RIGHT, () -> GameApp.playerIndices[0] == 1);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == FrontEnd.tableScreen);
        assertTrue(text("nameBox").startsWith("QUICKFOE"));
        assertTrue(text("detailBox").startsWith("11-4"));
        Play.until(e, Play.RIGHT, () -> GameApp.frontEnd.selectedSide == 1);
        assertTrue(e.waitFor(2000, () -> ScreenManager.currentScreen2 == FrontEnd.tableScreen));
        assertTrue(text("nameBox").startsWith("CHALLFOE"));
        assertTrue(text("detailBox").startsWith("7-2"));
        assertEquals("the header once, after the switch", 1, text("titleBox").split("VS", -1).length - 1);
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 instanceof VersusMenu);
    }

    /** A drawn match's score is sorted in too, so a later win overwrites the lowest entry, not it. */
    @Test
    public void aDrawnScoreIsKeptInOrder() {
        unnamed.RecordBuckets table = new unnamed.RecordBuckets(8);
        table.setEntry(0, 5, 5, "DRAW");
        table.setEntry(0, 3, 1, "WIN");
        assertTrue(table.getPriority(0, 0) == 5 && table.getPriority(0, 1) == 3);
    }
}
