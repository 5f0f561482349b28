package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;

import org.junit.Test;

/** The referee calls who breaks, then after the first shot the referee or a status line gives its result. */
public class MessagesTest {

    private static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message() {
        StringBuilder text = new StringBuilder();
        for (Object line : ((TextLayout) field("scoreView")).controlList) {
            text.append(((TextImage) line).text).append(' ');
        }
        return text.toString();
    }

    @Test
    public void refereeCallsTheBreakAndTheShot() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        assertTrue("the referee speaks", Play.until(emu, Play.FIRE,
                () -> Integer.valueOf(VersusScreen.cRefPortraitID).equals(field("popupX"))));
        assertTrue("who breaks", message().contains(MultiLingual.get(228)));
        int shooter = GameLogic.playerTurn;
        Play.shoot(emu);
        assertTrue(emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        if (GameLogic.foul != GameLogic.cFoulNone) {
            // a foul: the referee gives the opponent at least four points
            assertEquals(VersusScreen.cRefPortraitID, field("popupX"));
            assertTrue(GameLogic.foulValue >= 4);
            assertEquals(GameLogic.foulValue, GameLogic.playerScore[1 - shooter]);
            assertTrue(message().startsWith(MultiLingual.get(GameLogic.foul == GameLogic.cFoulMiss ? 270 : 238)));  // a miss: its own call
            assertTrue(message().contains("+" + GameLogic.foulValue));
        } else {
            // the status line follows the shot's end by a frame or more: the break's score, or the
            // call of outcome -5 or -8 (texts 276, 277); a pot (outcome 1 or 2) continues the turn
            // with no call
            assertTrue("the break's score", emu.waitFor(10000, () -> GameLogic.outcome > 0 || message().contains(": ")
                    || message().contains(MultiLingual.get(276)) || message().contains(MultiLingual.get(277))));
        }
    }
}
