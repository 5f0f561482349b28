/*
 * Plays a quick game to a forced end after filling score table 0 with five entries of 100000. It
 * then checks the result: the clock reads exactly 0, there were catches, the catch total ranks
 * nowhere in table 0, the message box text starts with MultiLingual string 100, and the session
 * best equals the final score.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;

import org.junit.Test;

/**
 * A quick game whose clock runs out with catches ends as timed out (the result header, the
 * session best raised), also when its total earns no place in the first score table.
 */
public class TimeUpTest {
    @Test
    public void theClockRunOutEndsTheQuickGame() throws Exception {
        Driver d = new Driver();
        for (int i = 0; i < 5; i++) // five big catches of earlier games fill the first table (test shortcut)
            GameApp.hiscoreTable.insert(0, 100000, "BIG");
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        for (int key : new int[] { 42, 35, 49, 51, 55, 57 })
            d.e.press(key, 100);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object win = Driver.field(GameScreen.class, "helpView");
        // Moves DOWN through the pause menu until its selected control is the object held in
        // GameScreen's private helpView field; the FIRE that follows picks that entry.
        d.until(Driver.DOWN, "force win", () -> GameScreen.currentFish.getSelected() == win);
        d.until(Driver.FIRE, "round over", () -> GameScreen.gameState.state == 10);
        assertEquals("clock ran out", 0, GameScreen.elapsedMillis);
        assertTrue("catches", GameScreen.cursorX > 0);
        // With five entries of 100000 already in table 0, a findRank of -1 shows that this game's
        // catch total is too small to enter it.
        assertTrue("no place in the first table", GameApp.hiscoreTable.findRank(0, GameScreen.cursorX) == -1);
        String header = MultiLingual.get(100);
        // The wait's result is ignored. The assertion below repeats the check, so a failure prints
        // the message that was actually shown.
        d.e.waitFor(10000, () -> message().startsWith(header));
        assertTrue("time-up result, not: " + message(), message().startsWith(header));
        assertTrue("session best", GameApp.sessionBest == GameScreen.score && GameScreen.score > 0);
    }

    /**
     * Joins the text of every TextImage in the message box in list order, skipping any other kind
     * of control.
     */
    private static String message() {
        StringBuffer text = new StringBuffer();
        java.util.Vector words = GameScreen.messageBox.controlList;
        for (int i = 0; i < words.size(); i++)
            if (words.elementAt(i) instanceof TextImage)
                text.append(((TextImage) words.elementAt(i)).text);
        return text.toString();
    }
}
