/*
 * Plays the three high-score tables through the menus and checks their names, then drives a
 * standalone HiScoreTable directly to check ranking, insertion, ties and the stream format. The
 * first test starts at the main menu and returns there after each table, so every pass of its loop
 * begins from the same screen. The second test never touches the running game and checks each step
 * against exact row contents.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.util.HiScoreTable;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import org.junit.Test;

/** High-score tables: biggest catch, biggest fish and arcade score, each shown from the menu. */
public class HighScoreTest {
    /**
     * Reflection fetches the named TextLayout from GameSettings, and every control in it is joined
     * as one string, so a check can search across rows.
     */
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
            // The first row's name must open the text and a later row's name must appear after it.
            assertTrue(text("namePanel").startsWith("ANNA"));
            assertTrue(text("namePanel").indexOf("ELLA") > 0);
            // Two right soft keys back out of the table and then the scores menu, back to the main
            // menu for the next pass.
            d.keys(FishingDriver.SOFT_RIGHT);
            assertTrue(d.at(FishingDriver.menu("moreGamesMenu")));
            d.keys(FishingDriver.SOFT_RIGHT);
            assertTrue(d.at(GameSettings.mainMenu));
        }
    }

    @Test
    public void aNewScoreTakesItsPlaceInOrder() throws Exception {
        HiScoreTable table = new HiScoreTable(3);
        table.reset(3, new String[] { "A", "B", "C", "D", "E" }, new int[][] { { 50, 40, 30, 20, 10 }, { 5, 4, 3, 2, 1 }, { 5, 4, 3, 2, 1 } });
        // With 50 and 40 above it, 35 ranks 2; 5 is below the lowest score, 10, so it gets -1.
        assertEquals(2, table.findRank(0, 35));
        assertEquals(-1, table.findRank(0, 5));
        // The list becomes 50 40 NEW 30 20, and the 10 is pushed off the five rows.
        table.insert(0, 35, "NEW");
        assertEquals("NEW", table.getName(0, 2));
        assertEquals(30, table.getScore(0, 3));
        assertEquals(20, table.getScore(0, 4)); // the lowest fell off
        table.insert(0, 35, "TIE"); // an equal score goes below the older one, where findRank put it
        assertEquals("NEW", table.getName(0, 2));
        assertEquals("TIE", table.getName(0, 3));
        table.insert(0, 1, "LOW"); // below the lowest: nothing changes
        assertEquals(30, table.getScore(0, 4));
        table.insert(0, 40, "F"); // 50 40 F NEW TIE: ties keep their order
        assertEquals("F", table.getName(0, 2));
        assertEquals("NEW", table.getName(0, 3));
        assertEquals("TIE", table.getName(0, 4));
        // a stored table of two lists: the third list stays, and is saved again
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(2);
        for (int i = 0; i < 2; i++) {
            out.writeInt(1);
            out.writeInt(7);
            out.writeUTF("OLD");
        }
        table.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, table.getScore(1, 0));
        // The third list, absent from the stream, keeps its five rows.
        assertEquals(5, table.getCount(2));
        bytes.reset();
        table.save(new java.io.DataOutputStream(bytes));
        // Saving writes all three lists, so the leading count read back is 3.
        assertEquals(3, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readInt());
    }
}
