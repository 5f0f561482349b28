package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.util.HiScoreTable;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import org.junit.Test;

/** High-score tables: biggest catch, biggest fish and arcade score, each shown from the menu. */
public class HighScoreTest {
    static String text(String panel) {
        TextLayout layout = (TextLayout) FishingDriver.menu(panel);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < layout.controlList.size(); i++) {
            s.append(((TextImage) layout.controlList.elementAt(i)).text);
        }
        return s.toString();
    }

    @Test
    public void threeTablesWithNamesAndScores() {
        FishingDriver d = new FishingDriver();
        Object[] tables = (Object[]) FishingDriver.menu("stageItems");
        assertEquals(3, tables.length);
        for (int t = 0; t < 3; t++) {
            d.choose(FishingDriver.menu("moreGamesItem"));
            d.choose(tables[t]);
            assertTrue(d.at(GameSettings.panelGrid));
            assertTrue(text("namePanel").startsWith("ANNA"));
            assertTrue(text("namePanel").indexOf("ELLA") > 0);
            d.keys(FishingDriver.SOFT_RIGHT);
            assertTrue(d.at(FishingDriver.menu("moreGamesMenu")));
            d.keys(FishingDriver.SOFT_RIGHT);
            assertTrue(d.at(GameSettings.mainMenu));
        }
    }

    @Test
    public void aNewScoreTakesItsPlaceInOrder() {
        HiScoreTable table = new HiScoreTable(3);
        table.reset(3, new String[] { "A", "B", "C", "D", "E" }, new int[][] { { 50, 40, 30, 20, 10 }, { 5, 4, 3, 2, 1 }, { 5, 4, 3, 2, 1 } });
        assertEquals(2, table.findRank(0, 35));
        assertEquals(-1, table.findRank(0, 5));
        table.insert(0, 35, "NEW");
        assertEquals("NEW", table.getName(0, 2));
        assertEquals(30, table.getScore(0, 3));
        assertEquals(20, table.getScore(0, 4)); // the lowest fell off
    }
}
